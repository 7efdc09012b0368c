/*
 * Builds one form row for a choice input: a translated label and description, then a dropdown
 * whose selection goes through ValueSetter into a local KVar and from there through ResultUpdater
 * into the shared result.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.ui.dropdown
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.span
import kweb.state.KVar

internal class DropdownRowCreator(
    val input: WorkflowInput,
    val result: KVar<WorkflowInputResult>
) : (ElementCreator<out DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<out DivElement>) {
        creator.label().text(input.nameTranslations.getForLocale(creator.browser.sessionLanguage, input.name) ?: "")
        creator.span().text(input.descriptionTranslations.getForLocale(creator.browser.sessionLanguage, input.description) ?: "")
        // Seeded from the result's current value, so the local KVar starts with any value already
        // stored there.
        val valueKvar = KVar(result.value.value)
        valueKvar.addListener(ResultUpdater(result))
        // Each option maps to itself behind a leading blank entry; with null options only the
        // blank remains, and duplicate options collapse into one.
        creator.dropdown(
            mapOf("" to "") + (input.options?.selectOptions ?: emptyList()).associateWith { it },
            valueKvar
        ).onSelect(ValueSetter(valueKvar))
    }
}
