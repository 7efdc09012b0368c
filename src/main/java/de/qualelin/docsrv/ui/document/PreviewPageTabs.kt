/*
 * Builds a row of tab items: a preview tab and a details tab, plus, when a document is given, a
 * page-view tab, a signing tab and a filename label. The preview and details tabs take their
 * active styling from activePreviewPage and write to it when clicked. After signing, the updated
 * document replaces its match in documents and becomes documentToPreview. Items are appended to ec
 * in statement order, so that order sets the tab order.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.active
import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import de.qualelin.docsrv.ui.modals.signDocumentModal
import de.qualelin.docsrv.ui.navigateTo
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import org.litote.kmongo.findOneById

class PreviewPageTabs(
    private val activePreviewPage: KVar<DocumentViewActiveItem>,
    private val previewDoc: Document?,
    private val documents: KVar<List<Document>>,
    private val documentToPreview: KVar<Document?>
) {
    operator fun invoke(ec: ElementCreator<out DivElement>): Element? {
        // Each render block rebuilds its item whenever activePreviewPage changes, so setting it to
        // DETAILS redraws both blocks and marks only the details item active.
        ec.render(activePreviewPage) { page ->
            div(fomantic.item.active(page == DocumentViewActiveItem.PREVIEW))
                .on.click { activePreviewPage.value = DocumentViewActiveItem.PREVIEW }
                .new {
                    element("span").i18nText("ui.document.components.documentViewTab.preview", "Vorschau")
                }
        }

        // The page-view and signing tabs appear only when previewDoc is given.
        previewDoc?.let { doc ->
            ec.div(fomantic.item)
                .on.click {
                    // This tab never changes activePreviewPage, so it never shows as active.
                    ec.browser.navigateTo(doc)
                }.new {
                    element("span").i18nText("ui.document.documentPreviewList.pageViewTabLabel", "Seitenansicht")
                }
        }

        ec.render(activePreviewPage) { page ->
            div(fomantic.item.active(page == DocumentViewActiveItem.DETAILS))
                .on.click { activePreviewPage.value = DocumentViewActiveItem.DETAILS }
                .new {
                    element("span").i18nText("ui.document.components.documentViewTab.details", "Details")
                }
        }

        previewDoc?.let { doc ->
            ec.div(fomantic.item)
                .on.click {
                    // reload the document so the modal works on its latest state
                    val currentDoc = ec.db().documents.findOneById(doc._id!!) ?: doc
                    // The callback replaces only the entry whose _id matches the updated document
                    // and keeps the list order. If no entry matches, the list is left as it was.
                    // The callback's second argument is ignored.
                    val signModal = ec.signDocumentModal(currentDoc, false) { updatedDoc, _ ->
                        documents.value = documents.value.map { d ->
                            if (d._id == updatedDoc._id) updatedDoc else d
                        }
                        // This runs after the list update, so both KVars end up holding the same
                        // updated document.
                        documentToPreview.value = updatedDoc
                    }
                    signModal.open()
                }
                .new {
                    element("span").i18nText("ui.document.documentView.signButton", "Signieren")
                }
        }

        // Only this trailing filename item is returned, and the result is null when previewDoc is null.
        // The flex and min-width rules let it shrink within the tab row, and overflow-wrap breaks
        // long names that have no spaces instead of widening the bar.
        return previewDoc?.let { doc ->
            ec.div(fomantic.item).apply {
                setAttributeRaw(
                    "style",
                    "margin-left: 1em; flex: 1 1 0; min-width: 0; max-width: 100%; overflow: hidden; display: flex; justify-content: flex-end; align-items: center;"
                )
            }.new {
                // A null originalFileName shows as empty text rather than failing.
                element("span").apply {
                    setAttributeRaw(
                        "style",
                        "display: block; font-weight: bold; word-break: break-all; white-space: normal; overflow-wrap: anywhere; max-width: 100%; text-align: right;"
                    )
                }.text(doc.originalFileName ?: "")
            }
        }
    }
}
