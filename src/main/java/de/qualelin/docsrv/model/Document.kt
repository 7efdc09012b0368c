/*
 * Signs documents and checks their signatures. makeSignature binds each signature to the
 * document's id, URL and file name, to a hash of its workflow and to the signatures already
 * present, so signatures form a chain in list order. EmbeddedDocument recomputes the same hashes,
 * checks the named files and verifies each ECDSA signature by index; a document without signatures
 * counts as valid. Signature.signedText fixes the field order on both sides, so changing that
 * order invalidates every stored signature.
 */
package de.qualelin.docsrv.model

import de.qualelin.docsrv_api.model.DoctagSignatureData
import de.qualelin.docsrv_api.model.PublicKeyResponse
import de.qualelin.lib.model.PrivatePublicKeyPair
import de.qualelin.lib.sha256
import de.qualelin.lib.toSha1HexString
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.util.Base64
import kweb.util.gson
import org.litote.kmongo.findOneById

data class Document(
    var _id: String? = null,
    var url: String? = null,
    var originalFileName: String? = null,
    var attachmentId: String? = null,
    var created: ZonedDateTime? = null,
    var fullText: String? = null,
    var workflow: Workflow? = null,
    var signatures: List<Signature>? = null,
    var receiptMailSubscriptions: List<ReceiptMailSubscription>? = null,
) {
    /** Signs this document's identity, its workflow, [inputs] and the signatures before it with [key]. */
    fun makeSignature(key: PrivatePublicKeyPair, role: String?, inputs: List<WorkflowInputResult>?, signingUser: String): Signature {
        // The 16 random bytes make two signatures over identical data differ.
        val random = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // The chain hash covers only the signatures present now, while validation checks signature
        // i against the first i signatures, so the new one has to end up at the position right
        // after them.
        val data = DoctagSignatureData()
            .documentHash(identityHash())
            .documentUrl(url)
            .keyFingerprint(key.publicKey.publicKey?.sha256())
            .previousSignaturesHash(chainHash(signatures.orEmpty()))
            .randomBuffer(Base64.getEncoder().encodeToString(random))
            .signingDoctagInstance(key.publicKey.signingDoctagInstance)
            .signingUser(signingUser)
            .validFrom(OffsetDateTime.now().toString())
            .workflowHash(workflowHash())
        // The Signature is built before data.signature is set, so signedText covers every field
        // except the signature value itself, and since data is the same object, the value set
        // below lands in the returned signature.
        val signature = Signature(data, key.publicKey, role, inputs)
        val signer = java.security.Signature.getInstance(ALGORITHM)
        // The stored private key is decoded from Base64 as a PKCS#8 EC key.
        val privateKey = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.privateKey)))
        signer.initSign(privateKey)
        signer.update(signature.signedText().toByteArray())
        data.signature = Base64.getEncoder().encodeToString(signer.sign())
        return signature
    }

    /** The document with the files its signatures name, as validation needs them. */
    fun toEmbeddedDocument(db: DbContext): EmbeddedDocument {
        // Duplicate ids are dropped by distinct, and ids with no stored file are left out.
        val fileIds = listOfNotNull(attachmentId) + signatures.orEmpty().flatMap { s -> s.inputs.orEmpty().mapNotNull { it.fileId } }
        return EmbeddedDocument(fileIds.distinct().mapNotNull { db.files.findOneById(it) }, this)
    }

    /**
     * Id, URL and file name are joined with newlines, and a null appears as the text null.
     */
    internal fun identityHash() = listOf(_id, url, originalFileName).joinToString("\n").sha256()

    /**
     * Any change to any workflow field changes this hash and so invalidates every earlier
     * signature.
     */
    internal fun workflowHash() = gson.toJson(workflow).sha256()

    companion object {
        const val ALGORITHM = "SHA256withECDSA"
        // A missing signature value counts as empty text: two signatures A and B hash "A\nB", and
        // an empty list hashes the empty string.
        internal fun chainHash(signatures: List<Signature>) = signatures.joinToString("\n") { it.data?.signature ?: "" }.sha256()
    }
}

data class EmbeddedDocument(val files: List<FileData>, val document: Document) {
    /**
     * True when every signature verifies with its public key and still matches the document, the
     * workflow, the signatures before it and the uploaded files it names.
     */
    fun validateSignatures(): Boolean = document.signatures.orEmpty().indices.all { isSignatureValid(it) }

    fun isSignatureValid(index: Int): Boolean {
        // The index must be in range and the signature list non-null, or this throws.
        val signature = document.signatures!![index]
        val data = signature.data ?: return false
        val publicKey = signature.publicKey?.publicKey ?: return false
        // A named file counts as intact only when it is present and the SHA-1 hex of its Base64
        // text equals its id, so file ids must be content hashes.
        val filesIntact = signature.inputs.orEmpty().mapNotNull { it.fileId }.all { id ->
            files.any { it._id == id && it.base64Content?.toSha1HexString() == id }
        }
        // previousSignaturesHash is compared with the chain of the signatures before this index,
        // so signature 2 is checked against signatures 0 and 1; && stops at the first mismatch,
        // before the costlier signature check.
        return data.documentHash == document.identityHash() &&
            data.documentUrl == document.url &&
            data.previousSignaturesHash == Document.chainHash(document.signatures!!.take(index)) &&
            data.workflowHash == document.workflowHash() &&
            data.keyFingerprint == publicKey.sha256() &&
            filesIntact &&
            verify(publicKey, signature.signedText(), data.signature)
    }

    /**
     * Any failure, such as bad Base64, a bad key or a null signature value, yields false instead
     * of throwing.
     */
    private fun verify(publicKey: String, text: String, signatureValue: String?): Boolean = try {
        val verifier = java.security.Signature.getInstance(Document.ALGORITHM)
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))))
        verifier.update(text.toByteArray())
        verifier.verify(Base64.getDecoder().decode(signatureValue))
    } catch (e: Exception) {
        false
    }
}

/** One signature: the signed data, the signer's public key, the role and the inputs given. */
data class Signature(
    var data: DoctagSignatureData? = null,
    var publicKey: PublicKeyResponse? = null,
    var role: String? = null,
    var inputs: List<WorkflowInputResult>? = null,
) {
    /**
     * Nulls become the text null, and role and inputs are signed too, the inputs as Gson JSON.
     */
    internal fun signedText(): String = data.let { d ->
        listOf(
            d?.documentHash, d?.documentUrl, d?.keyFingerprint, d?.previousSignaturesHash, d?.randomBuffer,
            d?.signingDoctagInstance, d?.signingUser, d?.validFrom, d?.workflowHash, role, gson.toJson(inputs),
        ).joinToString("\n")
    }
}

/** A signature made here for a document of another instance, with the files it brings along. */
data class EmbeddedSignature(
    val files: List<FileData>,
    val signature: Signature,
    val attachmentId: String?,
)

data class FileData(
    var _id: String? = null,
    var name: String? = null,
    var base64Content: String? = null,
    var contentType: String? = null,
)

data class ReceiptMailSubscription(
    val mail: String,
    val language: String,
)
