/*
 * Renders one table cell per document. Clicking the cell passes the document to the click
 * callback. A reactive span shows the file name, colored by the signature validation state, and a
 * details block follows it.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import kweb.ElementCreator
import kweb.TrElement
import kweb.div
import kweb.new
import kweb.state.KVar
import kweb.state.render
import kweb.td

internal class DocumentRow(
    private val onDocumentClick: (Document) -> Unit,
    private val document: Document,
    private val isSignatureValid: KVar<Boolean?>,
) : (ElementCreator<out TrElement>) -> Unit {

    override fun invoke(creator: ElementCreator<out TrElement>) {
        creator.td(mapOf("style" to "width:100vw")).on.click(DocumentClickHandler(onDocumentClick, this.document)).new {
            div().new {
                // render re-runs this block each time isSignatureValid changes, so a result that
                // arrives later recolors only the name. Null means no result yet.
                render(isSignatureValid) { validationResult ->
                    // Nur Dokumente mit Signaturen in rot/grün färben
                    // Documents without signatures stay neutral whatever the validation result.
                    val color = when {
                        document.signatures.isNullOrEmpty() -> "color: inherit; font-weight: bold;"
                        validationResult == true -> "color: green; font-weight: bold;"
                        validationResult == false -> "color: red; font-weight: bold;"
                        else -> "color: #999; font-weight: bold;" // Validierung noch ausstehend
                    }
                    // The name is cut to its first 35 characters, and a missing name shows as
                    // empty text.
                    element("span", mapOf("style" to color)).text(
                        (document.originalFileName?.take(35) ?: ""),
                    )
                }
            }
            div().new(DocumentDetails(document))
        }
    }
}
