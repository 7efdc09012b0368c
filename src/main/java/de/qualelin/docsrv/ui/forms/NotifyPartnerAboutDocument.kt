/*
 * Notifies the partner server at partnerUrl that the document at its url changed; a null url
 * throws.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.remotes.DocServerClient

suspend fun notifyPartnerAboutDocument(partnerUrl: String, currentDoc: Document) =
DocServerClient.notifyDocumentDidChange(partnerUrl, currentDoc.url!!)
