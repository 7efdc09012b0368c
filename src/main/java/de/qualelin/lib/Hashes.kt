/*
 * Hashes a string's UTF-8 bytes with SHA-1 or SHA-256 into lowercase hex, two digits per byte.
 */
package de.qualelin.lib

import java.security.MessageDigest

fun String.toSha1HexString(): String = digestHex("SHA-1")

fun String.sha256(): String = digestHex("SHA-256")

private fun String.digestHex(algorithm: String) =
    MessageDigest.getInstance(algorithm).digest(toByteArray()).joinToString("") { "%02x".format(it) }
