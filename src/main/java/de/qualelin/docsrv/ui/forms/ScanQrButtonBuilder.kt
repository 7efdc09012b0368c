/*
 * Builds a text input bound to a string state and, next to it, an icon button that starts a QR
 * scan. Both go into the same div. The click handler gets the button itself, the uid, the title
 * and the close label.
 */
package de.qualelin.docsrv.ui.forms

import kweb.ButtonElement
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.input
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

internal class ScanQrButtonBuilder(
    private val valueKvar: KVar<String>,
    private val scanQrTitle: String,
    private val uid: String,
    private val closeLabel: String
) : (ElementCreator<out DivElement>) -> ButtonElement {

    override fun invoke(div: ElementCreator<out DivElement>): ButtonElement {
        // Assigning the KVar ties the input's content to valueKvar.
        div.input(type = InputType.text).apply { value = valueKvar }
        return div.button(fomantic.ui.icon.button).apply {
            // Setting the type to button stops a click from submitting an enclosing form.
            setAttributeRaw("type", "button")
            setAttributeRaw("title", scanQrTitle)
            new(receiver = QrCodeIconBuilder)
            on.click(ScanQrClickHandler(this, uid, scanQrTitle, closeLabel))
        }
    }
}
