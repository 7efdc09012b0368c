/*
 * Builds the document screen as a Fomantic stackable grid with an import banner row above a row
 * that holds the document list and a preview pane. Instances are called with an ElementCreator and
 * add their elements to it. The KVars are shared with the banner, the lists and the tabs. Picking
 * a document in a list is expected to update documentToPreview, which rebuilds the pane, and
 * activePreviewPage then picks what the pane shows.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.ui.PageArea
import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import de.qualelin.docsrv.ui.mobileOnly
import de.qualelin.docsrv.ui.tabletOnly
import de.qualelin.docsrv.ui.computerScreenOnly
import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import unnamed.SearchFilter

internal class DocumentPreviewListGrid(
    private val isImportRunning: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documents: KVar<List<Document>>,
    private val documentToPreview: KVar<Document?>,
    private val importProgress: KVar<Pair<Int, Int>>,
    private val searchQuery: KVar<SearchFilter>,
    private val activePreviewPage: KVar<DocumentViewActiveItem>,
    private val selectedSignature: KVar<Int?>
) :
    ((ElementCreator<*>) -> Unit) {
    /**
     * with(creator) makes the nested div and render calls attach to the caller's creator.
     */
    override fun invoke(creator: ElementCreator<*>): Unit = with(creator) {
        div(fomantic.ui.stackable.grid).new {
            div(fomantic.row).new {
                importBanner(isImportRunning, pageArea, documents, documentToPreview, importProgress)
            }

            div(fomantic.row) {
                // align-items: stretch gives the list column and preview column the same height.
                setAttributeRaw("style", "display: flex; align-items: stretch;")
            }.new {
                // Only one list layout shows per screen size. Both lists read and write the same
                // documents, documentToPreview and searchQuery, so a selection carries over
                // between layouts.
                div(fomantic.sixteen.wide.column.mobileOnly.tabletOnly) {
                    setAttributeRaw("style", "display: flex; flex-direction: column;")
                }.new {
                    mobileDocumentList(documents, documentToPreview, searchQuery)
                }
                div(fomantic.five.wide.column.computerScreenOnly) {
                    setAttributeRaw("style", "display: flex; flex-direction: column;")
                }.new {
                    desktopDocumentList(documents, documentToPreview, searchQuery)
                }
                div(fomantic.eleven.wide.column.computerScreenOnly) {
                    // height: 100% lets the pane fill the stretched row height.
                    setAttributeRaw("style", "display: flex; flex-direction: column; height: 100%;")
                }.new {
                    // Rebuilds the header and content whenever the previewed document changes.
                    // previewDoc may be null here.
                    render(documentToPreview) { previewDoc ->
                        div(fomantic.ui.tabular.menu) {
                            setAttributeRaw("style", "display: flex; align-items: center; flex-wrap: wrap;")
                        }.new {
                            // PreviewPageTabs is built on each render and invoked at once with
                            // this creator.
                            PreviewPageTabs(activePreviewPage, previewDoc, documents, documentToPreview)(this)
                        }
                        // Content below the tab menu follows the selected tab
                        render(activePreviewPage) { page ->
                            when (page) {
                                // This inner render is recreated on each document change, so
                                // switching tabs rebuilds only the content below the menu.
                                DocumentViewActiveItem.PREVIEW -> {
                                    renderDocumentPreview(previewDoc, false, hasShare = false)
                                }

                                DocumentViewActiveItem.DETAILS -> {
                                    // DETAILS needs a selected document, because the !! throws
                                    // when previewDoc is null.
                                    renderDocumentInfo(previewDoc!!, selectedSignature)
                                }

                                else -> {}
                            }
                        }
                    }
                }
            }
        }
    }
}
