/*
 * Renders a numeric input for a workflow input, under its name and description. The input is bound
 * to the value field of the shared result state through WorkflowInputFieldLens.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult

import kweb.DivElement
import kweb.ElementCreator
import kweb.InputElement
import kweb.InputType
import kweb.input
import kweb.label
import kweb.span
import kweb.state.KVar

internal class WorkflowInputNumberField(
    private val workflowInput: WorkflowInput,
    private val result: KVar<WorkflowInputResult>
) : (ElementCreator<out DivElement>) -> InputElement {

    override fun invoke(parent: ElementCreator<out DivElement>): InputElement {
        parent.label().text(workflowInput.name ?: "")
        parent.span().text(workflowInput.description ?: "")
        return parent.input(type = InputType.number).apply {
            // Edits in the input go back through the lens's reverse() as a new copy of the result,
            // and a null value displays the given default.
            value = result.map(WorkflowInputFieldLens(WorkflowInputResult::value, "", "prop: ${WorkflowInputResult::value.name}"))
        }
    }
}
