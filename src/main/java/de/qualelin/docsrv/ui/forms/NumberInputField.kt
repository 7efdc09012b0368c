/*
 * Renders a number field for a workflow input: a label with the localized name, a span with the
 * localized description, then a numeric input element.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.propertyOrDefault
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputElement
import kweb.InputType
import kweb.input
import kweb.label
import kweb.span
import kweb.state.KVar

internal class NumberInputField(
    private val input: WorkflowInput,
    private val result: KVar<WorkflowInputResult>
)  : (ElementCreator<DivElement>) -> InputElement {
    override fun invoke(creator: ElementCreator<DivElement>) =
        creator.run {
            label().text(input.nameTranslations.getForLocale(browser.sessionLanguage, input.name) ?: "")
            span().text(input.descriptionTranslations.getForLocale(browser.sessionLanguage, input.description) ?: "")
            input(InputType.number).apply {
                // The value is taken from result's value property through propertyOrDefault, with
                // "" as the default.
                value = result.propertyOrDefault(WorkflowInputResult::value, "")
            }
        }
}
