/*
 * Holds a key pair stored under its id as the document id, generated as an EC pair. The private
 * key is kept base64 in PKCS#8 form, and the public key base64 in X.509 form inside a
 * PublicKeyResponse. That response also carries the given name, the instance and the creation time
 * as a ZonedDateTime string.
 */
package de.qualelin.lib.model

import de.qualelin.docsrv_api.model.PublicKeyResponse
import java.security.KeyPairGenerator
import java.time.ZonedDateTime
import java.util.Base64
import org.bson.codecs.pojo.annotations.BsonId

/** A signing key of this instance: the private key (PKCS#8, base64) and its public part. */
data class PrivatePublicKeyPair(
    @BsonId val id: String = "",
    val privateKey: String = "",
    val publicKey: PublicKeyResponse = PublicKeyResponse(),
) {
    companion object {
        fun generate(id: String, verboseName: String, instance: String): PrivatePublicKeyPair {
            // A new pair on a 256-bit curve on every call; nothing is reused.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val encoder = Base64.getEncoder()
            return PrivatePublicKeyPair(
                id,
                encoder.encodeToString(pair.private.encoded),
                PublicKeyResponse()
                    .publicKey(encoder.encodeToString(pair.public.encoded))
                    .verboseName(verboseName)
                    .signingDoctagInstance(instance)
                    .created(ZonedDateTime.now().toString()),
            )
        }
    }
}
