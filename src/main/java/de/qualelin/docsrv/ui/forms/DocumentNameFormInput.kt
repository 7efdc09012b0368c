/*
 * Builds the document-name field for the add form: a translated label followed by a form input
 * bound to customDocumentName, so text the user types ends up in that KVar.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.ui.BasicFormInput
import de.qualelin.docsrv.ui.formInput
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.state.KVar

    internal class DocumentNameFormInput(
        private val customDocumentName: KVar<String>
    ) : (ElementCreator<DivElement>) -> BasicFormInput {
        override fun invoke(creator: ElementCreator<DivElement>): BasicFormInput {
            creator.label().i18nText("ui.forms.documentForms.documentAddForm.documentNameLabel", "Dokumentname")
            // The placeholder is looked up through i18n with the German default as a fallback. The
            // created input is returned as the BasicFormInput.
            return creator.formInput(null, creator.i18n(
                i18nKey= "ui.forms.documentForms.documentAddForm.documentNamePlaceholder",
                default = "Dokumentname ohne .pdf"
            ), true, customDocumentName)
        }
    }
