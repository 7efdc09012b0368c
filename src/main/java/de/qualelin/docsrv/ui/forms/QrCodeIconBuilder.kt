/*
 * Adds a Fomantic QR code icon element inside the given button. ScanQrButtonBuilder passes it as
 * the receiver to new().
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.qrcode

import kweb.ButtonElement
import kweb.ElementCreator
import kweb.IElement
import kweb.i
import kweb.plugins.fomanticUI.fomantic

internal object QrCodeIconBuilder: (ElementCreator<out ButtonElement>) -> IElement {
    override fun invoke(button: ElementCreator<out ButtonElement>): IElement {
        return button.i(fomantic.icon.qrcode)
    }
}
