/*
 * Lays out a scan-capable form field: the input's name and description become a label and a span.
 * A Fomantic action-input div follows, and ScanQrButtonBuilder fills it with the text input and
 * the scan button. The builder returns that button.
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

internal class ScanQrFieldBuilder(
    private val workflowInput: WorkflowInput,
    private val valueKvar: KVar<String>,
    private val scanQrTitle: String,
    private val uid: String,
    private val closeLabel: String
) : (ElementCreator<out DivElement>) -> ButtonElement {

    override fun invoke(parent: ElementCreator<out DivElement>): ButtonElement {
        // A null name or description renders as empty text, so the label and span are always
        // created.
        parent.label().text(workflowInput.name ?: "")
        parent.span().text(workflowInput.description ?: "")
        return parent.div(fomantic.ui.action.input).new(
            receiver = ScanQrButtonBuilder(valueKvar, scanQrTitle, uid, closeLabel)
        )
    }
}
