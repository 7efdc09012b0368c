/*
 * Renders a document's preview, its details and signatures, and the public document page. The
 * preview loads the attached file from the database and turns its base64 PDF into page images. The
 * info view lists stored fields and signatures, checks each signature against the embedded
 * document, and shows the inputs of the signature picked through a shared KVar. documentPage looks
 * the document up by the id in the URL and opens the signing modal with a freshly loaded copy.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.asDataUrlImage
import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.renderPdfPages
import de.qualelin.docsrv.ui.modals.signDocumentModal
import de.qualelin.docsrv.ui.pageHeader
import kweb.ElementCreator
import kweb.button
import kweb.div
import kweb.h4
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kweb.td
import kweb.tr
import org.litote.kmongo.findOneById

/** The document's first page (or [allPages]) as images; [hasShare] adds the link to the document's own page. */
internal fun ElementCreator<*>.renderDocumentPreview(doc: Document?, allPages: Boolean, hasShare: Boolean) {
    // A null document, a missing attachment id and a file not found in the database all end in the
    // "no document" text below.
    val file = doc?.attachmentId?.let { db().files.findOneById(it) }
    if (file?.base64Content == null) {
        p().i18nText("ui.document.preview.noDocument", "Kein Dokument ausgewählt")
        return
    }
    // The link shows only when hasShare is set and the document has a URL.
    if (hasShare && doc.url != null) element("a", mapOf("href" to doc.url)).text(doc.url!!)
    // With allPages the page limit is Int.MAX_VALUE, so every page renders; otherwise only one
    // page renders.
    file.base64Content!!.renderPdfPages(if (allPages) Int.MAX_VALUE else 1).forEach { page ->
        element("img", mapOf("src" to page.asDataUrlImage(), "class" to "ui fluid bordered image", "style" to "margin-bottom: 1em;"))
    }
}

/** The document's data and its signatures (signer, role, time, valid); [selectedSignature] shows one's inputs. */
internal fun ElementCreator<*>.renderDocumentInfo(doc: Document, selectedSignature: KVar<Int?>) {
    element("table", mapOf("class" to "ui definition table")).new {
        element("tbody").new {
            listOf(
                i18n("ui.document.documentInfo.name", "Name") to doc.originalFileName,
                i18n("ui.document.documentInfo.created", "Erstellt") to doc.created?.toString(),
                i18n("ui.document.documentInfo.url", "URL") to doc.url,
                i18n("ui.document.documentInfo.workflow", "Workflow") to doc.workflow?.name,
            ).forEach { (label, value) -> tr().new { td().text(label); td().text(value ?: "") } }
        }
    }
    h4(fomantic.ui.header).i18nText("ui.document.documentInfo.signatures", "Signaturen")
    // A null signature list is treated as empty.
    val signatures = doc.signatures.orEmpty()
    if (signatures.isEmpty()) {
        p().i18nText("ui.document.documentInfo.noSignatures", "Noch keine Signaturen")
        return
    }
    // Built once and used for every row; the row index is passed, so validity is looked up by
    // position in the signature list.
    val embedded = doc.toEmbeddedDocument(db())
    val valid = i18n("ui.document.documentInfo.valid", "gültig")
    val invalid = i18n("ui.document.documentInfo.invalid", "ungültig")
    element("table", mapOf("class" to "ui selectable table")).new {
        element("tbody").new {
            // The role label comes from the workflow action with the same role, in the session's
            // language, with the raw role given to getForLocale as the fallback.
            signatures.forEachIndexed { index, signature ->
                val role = doc.workflow?.actions?.find { it.role == signature.role }?.roleTranslations
                    .getForLocale(browser.sessionLanguage, signature.role) ?: ""
                // Clicking a row stores its index, which drives the inputs table rendered below.
                tr().on.click { selectedSignature.value = index }.new {
                    td().text(signature.data?.signingUser ?: "")
                    td().text(role)
                    td().text(signature.data?.validFrom ?: "")
                    val isValid = embedded.isSignatureValid(index)
                    // Valid signatures show green and the others red.
                    td(mapOf("style" to if (isValid) "color: green;" else "color: red;")).text(if (isValid) valid else invalid)
                }
            }
        }
    }
    // Re-renders on each selection; a null index, an index past the end of the list, or a
    // signature without inputs shows nothing.
    render(selectedSignature) { index ->
        val inputs = index?.let { signatures.getOrNull(it) }?.inputs ?: return@render
        element("table", mapOf("class" to "ui definition table")).new {
            element("tbody").new {
                // Shows the input's value, else its file id, else nothing.
                inputs.forEach { input -> tr().new { td().text(input.name ?: ""); td().text(input.value ?: input.fileId ?: "") } }
            }
        }
    }
}

/** The document's own page: its pages and the "Signieren" action; open to anyone with the link. */
fun ElementCreator<*>.documentPage() {
    // The menu shows only for a logged-in user, while the page itself renders for anyone.
    if (browser.authenticatedUser != null) pageHeader(this)
    // A missing id parameter and an unknown id both lead to the not-found heading.
    val doc = browser.pathParameters["id"]?.let { db().documents.findOneById(it) }
    div(fomantic.ui.main.container).new {
        if (doc == null) {
            h4(fomantic.ui.header).i18nText("ui.document.documentView.notFound", "Dokument nicht gefunden")
            return@new
        }
        h4(fomantic.ui.header).text(doc.originalFileName ?: "")
        button(fomantic.ui.primary.button).on.click {
            // The document is reloaded at click time so the modal sees signatures added since the
            // page rendered, and falls back to the loaded copy if the lookup finds nothing.
            signDocumentModal(db().documents.findOneById(doc._id!!) ?: doc).open()
        }.text(i18n("ui.document.documentView.signButton", "Signieren"))
        // Shows all pages along with the share link.
        renderDocumentPreview(doc, true, hasShare = true)
    }
}
