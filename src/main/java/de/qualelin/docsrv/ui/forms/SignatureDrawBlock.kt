/*
 * Builds a flex row holding a basic trash-icon button and a grey hint span, and wires the button's
 * click to the signature pad given at construction. The pad belongs to the caller; this block only
 * calls clear on it.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.ui.SignatureElement
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.button
import kweb.div
import kweb.i
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.span

/**
 * Basic-Button mit Papierkorb-Icon zum Leeren des Signatur-Pads + Hinweistext
 * "hier zeichnen". Die Flex-Layout-Anweisungen werden inline gesetzt.
 */
internal class SignatureDrawBlock(private val sigPad: SignatureElement) :
    (ElementCreator<DivElement>) -> Element {
    override fun invoke(render: ElementCreator<DivElement>): Element {
        val container = render.div()
        // The inline style keeps button and hint on one vertically centred line with a 1em gap.
        container.setAttributeRaw(
            "style",
            "display: flex; align-items: center; gap: 1em;",
        )
        return container.new {
            val button = button(fomantic.ui.icon.basic.button)
            button.new { i(fomantic.icon.trash) }
            // Each click calls clear on the same sigPad instance captured in the constructor.
            button.on.click { sigPad.clear() }
            span().apply {
                setAttributeRaw("style", "color: #999; font-size: 0.9em;")
            }.i18nText(
                "ui.forms.documentForms.drawHere",
                "hier zeichnen",
            )
        }
    }
}
