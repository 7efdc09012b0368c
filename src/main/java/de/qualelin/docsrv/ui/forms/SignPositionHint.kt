/*
 * Renders the sign-position hint as one span, texted through i18nText with a translation key and
 * German wording; as a function object it can be passed wherever an ElementCreator renderer is
 * expected.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18nText
import kweb.Element
import kweb.ElementCreator
import kweb.PElement
import kweb.span

/** Hinweistext "Unterschrift an gewuenschter Position positionieren". */
internal object SignPositionHint : (ElementCreator<PElement>) -> Element {
    override fun invoke(render: ElementCreator<PElement>): Element =
        render.span().i18nText(
            "ui.modals.signDocumentModal.inserSignature.information",
            "Positionieren Sie die Unterschrift an der gewünschten Position",
        )
}
