/*
 * Renders a dropdown of the input's select options, seeded from the result's current value, and
 * copies each selection back into the result's value through a local KVar.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.ui.dropdown
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.span
import kweb.state.KVar

class SelectInputBuilder(private val input: WorkflowInput, private val result: KVar<WorkflowInputResult>) : ((ElementCreator<DivElement>)->Unit) {
    override fun invoke(creator: ElementCreator<DivElement>) {
        with (creator) {
            label().text(input.name ?: "")
            span().text(input.description ?: "")

            val localResult = KVar(result.value.value)
            localResult.addListener { _, new ->
                result.value.value = new
            }

            // Without options only the blank entry is shown.
            val options = input.options?.selectOptions ?: emptyList<String>()

            // A leading blank entry allows no choice; each option serves as both key and label.
            dropdown(mapOf("" to "") + options.associateWith { it }, localResult).onSelect {
                println(localResult.value)
            }
        }


    }


}
