/*
 * Renders a labelled text field bound to the result's value and returns the created form input.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.propertyOrDefault
import de.qualelin.docsrv.ui.BasicFormInput
import de.qualelin.docsrv.ui.formInput
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.span
import kweb.state.KVar

class TextInputBuilder(private val input: WorkflowInput, private val result: KVar<WorkflowInputResult>) : ((ElementCreator<DivElement>) -> BasicFormInput) {
    override fun invoke(creator: ElementCreator<DivElement>): BasicFormInput {
        with (creator) {
            label().text(input.name ?: "")
            span().text(input.description ?: "")

            // Derives a KVar for the result's value with "" as default, so the field binds to that
            // property rather than the whole result.
            val localResult = result.propertyOrDefault(WorkflowInputResult::value, "")
            return formInput(null, "", true, localResult)
        }
    }
}
