/*
 * Draws a label with the input's name, then a checkbox bound to checkedState, so toggling it
 * updates that KVar.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.ui.checkBoxInput
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.state.KVar

class CheckboxRenderer(private val input: WorkflowInput, private val checkedState: KVar<Boolean>) : ((ElementCreator<DivElement>) -> Unit) {
    override fun invoke(creator: ElementCreator<DivElement>) {
        with (creator) {
            label().text(input.name ?: "")

            // Description wins over name; with both null the checkbox label is empty.
            val label = input.description ?: input.name ?: ""
            checkBoxInput(label, checkedState)
        }
    }
}
