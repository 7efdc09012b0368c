/*
 * Hashes passwords with PBKDF2 using HMAC-SHA256, a 256-bit output and a random 16-byte salt, and
 * checks a password against such a hash. The stored string carries its own iteration count and
 * salt, so checking uses the values the hash was made with even after ITERATIONS changes.
 */
package de.qualelin.docsrv

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

private const val ITERATIONS = 120_000

/** A salted PBKDF2 hash: `pbkdf2$<iterations>$<salt>$<hash>`. */
fun hashPassword(password: String): String {
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val encoder = Base64.getEncoder()
    return "pbkdf2\$$ITERATIONS\$${encoder.encodeToString(salt)}\$${encoder.encodeToString(pbkdf2(password, salt, ITERATIONS))}"
}

fun checkPasswordHash(passwordHash: String?, password: String): Boolean {
    val parts = passwordHash?.split("$") ?: return false
    // A null, malformed or differently tagged hash never matches.
    if (parts.size != 4 || parts[0] != "pbkdf2") return false
    val decoder = Base64.getDecoder()
    // isEqual compares the two digests without stopping at the first differing byte.
    return MessageDigest.isEqual(pbkdf2(password, decoder.decode(parts[2]), parts[1].toInt()), decoder.decode(parts[3]))
}

private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded
