/*
 * Builds the field for one workflow input. It shows the input's name as a label and its
 * description as a span, using empty strings when either is null. It returns an input with an
 * empty placeholder, bound to the result's value property through propertyOrDefault with "" as the
 * default.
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

class WorkflowInputFormBuilder(private val input: WorkflowInput, private val result: KVar<WorkflowInputResult>): (ElementCreator<DivElement>) -> BasicFormInput {
    override fun invoke(creator: ElementCreator<DivElement>): BasicFormInput {
        creator.label().text(input.name ?: "")
        creator.span().text(input.description ?: "")

        return creator.formInput(null, "", true, result.propertyOrDefault(WorkflowInputResult::value, ""))
    }

}
