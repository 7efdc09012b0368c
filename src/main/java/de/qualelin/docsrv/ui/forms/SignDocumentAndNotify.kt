package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.insertSignatureIntoPDF
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.EmbeddedSignature
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.ReceiptMailSubscription
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.remotes.DocServerClient
import de.qualelin.docsrv.ui.getOrDetectBrowserLanguage
import de.qualelin.docsrv.ui.document.SignatureValidationCache
import de.qualelin.lib.toSha1HexString

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kweb.ElementCreator
import kweb.logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.litote.kmongo.findOneById
import org.litote.kmongo.save

import unnamed.documentWasSignedMail
import unnamed.normalizeMailLanguage

/**
 * Kapselt PDF-Signing, subscriptionMap-Merging, mirrorToRemote-Push und
 * ReceiptMail-Versand.
 * Kommunikation mit dem Aufrufer ueber `onSignFunc` und
 * optionalen `sessionStorage.setItem(...)` + `location.reload()`.
 */
suspend fun signDocumentAndNotify(
    creator: ElementCreator<*>,
    currentDoc: Document,
    currentFileObj: FileData,
    currentRole: WorkflowAction?,
    currentSignFile: FileData,
    signature: ImagePositionOnCanvas,
    addedSignature: Signature,
    mirrorToRemote: Boolean,
    onSignFunc: (doc: Document, sig: Signature) -> Unit,
    currentReloadAfterSign: Boolean
) {
    // Lade das neueste File aus der DB
    val currentFile = creator.db().files.findOneById(currentDoc.attachmentId!!) ?: currentFileObj

    val now = LocalDateTime.now()
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    val signTime = now.format(formatter)

    val roleName = currentRole?.roleTranslations.getForLocale(
        creator.browser.sessionLanguage,
        currentRole?.role
    )
    // A blank or missing role name is dropped, leaving just the minute-precision time. With a
    // role, the parts are joined by three spaces.
    val footerLine = listOfNotNull(roleName?.takeIf { it.isNotBlank() } , signTime).joinToString("   ")

    // Sign the document PDF
    val signedFile = insertSignatureIntoPDF(
        currentFile.base64Content!!,
        currentSignFile.base64Content!!,
        signature.x,
        signature.y,
        signature.sizeX,
        signature.sizeY,
        footerText = footerLine
    ) // sign

    // Neue File-ID (SHA1 des base64 Contents)
    val oldFileId = currentFile._id
    // The id is the SHA-1 hex of the signed base64 content, so identical signed output maps to the
    // same id and the save overwrites that record. The previous file stays stored under oldFileId.
    val newFileId = signedFile.toSha1HexString()

    // Speichere die gesignte Datei in der files Collection
    val f = FileData(
        _id = newFileId,
        name = currentFileObj.name,
        base64Content = signedFile,
        contentType = currentFileObj.contentType
    )
    // The signed file is stored before the document is repointed, so the saved document never
    // references a missing file.
    creator.db().files.save(f)

    // Update Document mit neuer File-ID
    currentDoc.attachmentId = newFileId
    logger.info("[SIGN-MODAL] Signature added - oldFileId: ${oldFileId}, newFileId: ${newFileId}")
    logger.info("[SIGN-MODAL] Updated document.attachmentId to: ${currentDoc.attachmentId}")
    saveSignedDocument(currentDoc, addedSignature, creator, mirrorToRemote, onSignFunc, currentReloadAfterSign)
}

/**
 * Appends the signature, merges the receipt mail subscriptions, saves the document, pushes the
 * signature to the owning instance or tells the ledger peers, mails the receipt addresses, then calls
 * `onSignFunc` and reloads when asked.
 */
suspend fun saveSignedDocument(
    currentDoc: Document,
    addedSignature: Signature,
    creator: ElementCreator<*>,
    mirrorToRemote: Boolean,
    onSignFunc: (doc: Document, sig: Signature) -> Unit,
    currentReloadAfterSign: Boolean
) {
    // Add peerSignature to signatures.
    currentDoc.signatures = (currentDoc.signatures ?: emptyList()) + addedSignature

    val browserLanguage = normalizeMailLanguage(creator.browser.getOrDetectBrowserLanguage())

    // Namen aller Eingabefelder vom Typ ReceiptMail
    fun getEmailReceiptFieldNames(doc: Document): List<String> =
        doc.workflow?.actions?.flatMap { action ->
            action.inputs?.filter { it.kind == WorkflowInputKind.ReceiptMail }?.map { it.name } ?: emptyList()
        } ?: emptyList()
    val distributeToMailReceiverFields = getEmailReceiptFieldNames(currentDoc)

    // Die in dieser Unterschrift eingetragenen, nicht leeren Mail-Adressen der ReceiptMail-Felder.
    val newlyEnteredReceiptMails: List<String> = addedSignature.inputs
        ?.filter { input -> distributeToMailReceiverFields.contains(input.name) }
        ?.mapNotNull { it.value?.trim() }?.filter { it.isNotBlank() }
        ?: emptyList()

    // Keys are lowercased so addresses that differ only in case collapse into one subscription.
    // With duplicates, associateBy keeps the last entry.
    val subscriptionMap = (currentDoc.receiptMailSubscriptions ?: emptyList())
        .associateBy { it.mail.lowercase() }.toMutableMap()

    // A newly entered address replaces any existing subscription for it, taking the current
    // browser language.
    newlyEnteredReceiptMails.forEach { mail ->
        subscriptionMap[mail.lowercase()] =
            ReceiptMailSubscription(mail, browserLanguage.language.lowercase())
    }
    currentDoc.receiptMailSubscriptions = subscriptionMap.values.toList()

    // Speichere das aktualisierte Dokument.
    creator.db().documents.save(currentDoc)
    // The cache is invalidated only after the save, and only when the document has an id.
    currentDoc._id?.let { SignatureValidationCache.invalidate(it) }
    logger.info("[SIGN-MODAL] Document ${currentDoc._id} saved to DB with attachmentId: ${currentDoc.attachmentId}")

    // Push the signature back to the remote managing peer when we signed
    // from a foreign instance. Failures of the push are logged only.
    if (mirrorToRemote) {
        val myHost = creator.db().currentConfig.hostname
        val docHost = currentDoc.url
        // The document counts as foreign when its URL does not contain this host's name. A null
        // URL skips both the push and the peer notifications.
        if (docHost != null && !docHost.contains(myHost)) {
            // Cross-instance: we signed here, inform the owner of this document.
            val sigFiles = addedSignature.inputs
                ?.mapNotNull { it.fileId }
                ?.distinct()
                ?.mapNotNull { fid -> creator.db().files.findOneById(fid) }
                ?: emptyList()
            // The signed PDF is re-read under the new attachmentId and sent together with the
            // signature's input files.
            val signedPdf = currentDoc.attachmentId?.let { id -> creator.db().files.findOneById(id) }
            val allFiles = if (signedPdf != null) sigFiles + signedPdf else sigFiles
            // The local save has already happened, so a failed push is logged and signing
            // continues.
            try {
                DocServerClient.pushSignature(
                    currentDoc.url!!,
                    EmbeddedSignature(
                        allFiles,
                        addedSignature,
                        currentDoc.attachmentId
                    )
                )
            } catch (ex: Exception) {
                logger.error("[SIGN-MODAL] pushSignature fehlgeschlagen für ${currentDoc.url}: ${ex.message}")
            }
        } else if (docHost != null) {
            // Otherwise notify the other ledger participants (actions of the signed role are excluded).
            val mySignedRole = addedSignature.role
            // Peers come from ledger actions other than the signing role, deduplicated, excluding
            // the document's own host.
            val ledgerPeerUrls = currentDoc.workflow?.actions
                .orEmpty()
                .filter { it.ledgerContext == true && it.role != mySignedRole }
                .flatMap { it.permissions?.instancesThatAreAllowedToSign.orEmpty() }
                .distinct()
                .filter { !docHost.contains(it) }
            ledgerPeerUrls.forEach { peerUrl ->
                try {
                    // Each peer is notified on the IO dispatcher, and a failure for one peer does
                    // not stop the others.
                    withContext(Dispatchers.IO) {
                        notifyPartnerAboutDocument(peerUrl, currentDoc)
                    }
                } catch (e: Exception) {
                    logger.error("[SIGN-MODAL] notifyDocumentDidChange fehlgeschlagen für $peerUrl: ${e.message}")
                }
            }
        }
    }

    // Informiere alle Receiptmail Subscriber.
    val distributeToMails = currentDoc.signatures?.flatMap { sig->
        val mailSignAction = sig.inputs?.filter { distributeToMailReceiverFields.contains(it.name) }?.map{it.value}
        mailSignAction ?: emptyList()
    }
    logger.info("[SIGN-MODAL] Sending info mail to $distributeToMails")

    // Addresses come from every signature, not just this one, so each signing mails all receipt
    // addresses again. distinct compares exact strings, while the language lookup ignores case.
    distributeToMails
        ?.filterNotNull()?.distinct()
        ?.forEach { mail ->
            val preferredLang = currentDoc.receiptMailSubscriptions
                ?.firstOrNull { it.mail.equals(mail, ignoreCase = true) }
                ?.language
                ?.let { normalizeMailLanguage(Locale(it)) }
                ?: browserLanguage
            // Without an outbound mail configuration, no receipt mail is sent and nothing is
            // logged. A document without a URL is mailed without its link.
            creator.db().currentConfig.outboundMail?.let { mailConf ->
                val success = documentWasSignedMail(mailConf, mail, currentDoc.url.orEmpty(), preferredLang)
                if(success) {
                    logger.info("[SIGN-MODAL] ReceiptMail sent successfully to $mail for ${currentDoc.url}")
                } else {
                    logger.warn("[SIGN-MODAL] ReceiptMail could not be sent to $mail for ${currentDoc.url}")
                }
            }
        }

    onSignFunc(currentDoc, addedSignature)

    if (currentReloadAfterSign) {
        // The id is stored in sessionStorage before the reload so it survives the page refresh.
        creator.browser.doc.body.execute("sessionStorage.setItem('lastSignedDocId', '${currentDoc._id}'); location.reload();")
    }
}
