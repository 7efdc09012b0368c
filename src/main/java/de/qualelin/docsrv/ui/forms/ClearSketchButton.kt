/*
 * Renders a basic icon button showing a trash icon and clears the given signature pad when it is
 * clicked. The class is a function object, so it is invoked with the div's element creator and
 * returns the button.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.SignatureElement
import kweb.ButtonElement
import kweb.DivElement
import kweb.ElementCreator
import kweb.button
import kweb.i
import kweb.new
import kweb.plugins.fomanticUI.fomantic

internal class ClearSketchButton(
    private val sketchPad: SignatureElement
) : (ElementCreator<DivElement>) -> ButtonElement {
    override fun invoke(creator: ElementCreator<DivElement>) =
        creator.button(fomantic.ui.icon.basic.button).apply {
            new {
                i(fomantic.icon.trash)
            }
            // The handler only clears the pad and does not reset any file data derived from
            // earlier drawings.
            on.click {
                sketchPad.clear()
            }
        }
}
