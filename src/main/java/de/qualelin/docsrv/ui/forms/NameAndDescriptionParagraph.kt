/*
 * Writes a label with the input's localized name, then a paragraph with its localized description,
 * into the creator's div.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.sessionLanguage
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.label
import kweb.p

internal class NameAndDescriptionParagraph(
    private val input: WorkflowInput
) : (ElementCreator<DivElement>) -> Element {
    /**
     * Only the paragraph is returned, but the label is created as well.
     */
    override fun invoke(creator: ElementCreator<DivElement>): Element {
        // The ?: "" turns a null lookup result into empty text.
        creator.label().text(input.nameTranslations.getForLocale(creator.browser.sessionLanguage, input.name) ?: "")
        return creator.p().text(input.descriptionTranslations.getForLocale(creator.browser.sessionLanguage, input.description) ?: "")
    }
}
