/*
 * Stateless singleton that adds one Fomantic qrcode icon element inside a button and returns it;
 * QrScanButtonCreator uses it.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.qrcode
import kweb.ButtonElement
import kweb.ElementCreator
import kweb.IElement
import kweb.i
import kweb.plugins.fomanticUI.fomantic

internal object QrcodeIconFactory : (ElementCreator<out ButtonElement>) -> IElement {
    override fun invoke(creator: ElementCreator<out ButtonElement>): IElement =  creator.i(fomantic.icon.qrcode )
}
