/*
 * Renders the doctag element for the file at the size typed into sizeSelection. When its callback
 * fires, the doctag becomes the document's url and the add form moves to SAVE.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import kweb.ElementCreator
import kweb.state.KVar

    internal class DocumentAddRender(
        private val fileObj: FileData, private val sizeSelection: KVar<String>, private val document: KVar<Document>, private val state: KVar<DocumentAddState>,
        private val fieldResult: KVar<Map<String, KVar<String>>>
    ) : (ElementCreator<*>, String) -> Unit {
        override fun invoke(renderer: ElementCreator<*>, selectedSize: String){
            val size = sizeSelection.value.toFloatOrNull()
            // Text that is not a number, such as "abc", parses to null, so the fixed fallback size
            // is used.
            renderer.drawDoctagElement(fileObj, size ?: 4.29f, fieldResult) { _, doctag ->
                document.value.url =
                    doctag
                state.value = DocumentAddState.SAVE
            }
        }
    }
