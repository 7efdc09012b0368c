/*
 * Adds a text input bound to the given KVar, then an icon button whose click opens the QR scan
 * overlay, and returns that button to the caller.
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

internal class QrScanButtonCreator(val valueKvar: KVar<String>, val scanQrTitle: String, val uid: String, val closeLabel: String) : (ElementCreator<out DivElement>) -> ButtonElement {
    override fun invoke(creator: ElementCreator<out DivElement>): ButtonElement {
        creator.input(InputType.text).apply { value = valueKvar }
        return creator.button(fomantic.ui.icon.button).apply {
            // Makes it a plain button so a click does not submit an enclosing form, since HTML
            // buttons default to submit.
            setAttributeRaw("type", "button")
            setAttributeRaw("title", scanQrTitle)
            new(receiver = QrcodeIconFactory)
            on.click(ScanQrClickHandler(this, uid, scanQrTitle, closeLabel))
        }
    }
}
