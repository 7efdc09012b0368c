/*
 * Builds one form row for a scannable text input: the plain name and description, then an
 * action-input div filled by QrScanButtonCreator, whose scan button it returns.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import kweb.ButtonElement
import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.label
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.span
import kweb.state.KVar

internal class WorkflowInputRowCreator(val input: WorkflowInput, val valueKvar: KVar<String>, val scanQrTitle: String, val uid: String, val closeLabel: String) : (ElementCreator<out DivElement>) -> ButtonElement {
    override fun invoke(creator: ElementCreator<out DivElement>): ButtonElement {
            // Uses the raw name and description without locale lookup, and empty text when either
            // is null.
            creator.label().text(input.name ?: "")
            creator.span().text(input.description ?: "")
            return creator.div(fomantic.ui.action.input)
                .new(receiver = QrScanButtonCreator(valueKvar, scanQrTitle, uid, closeLabel))
    }
}
