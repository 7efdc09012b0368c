/*
 * Builds the name field for an anonymous signer. When invoked with an element creator, it first
 * adds a translated label and then a form input that is given the anonymousSignerName KVar and the
 * supplied element id.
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

class AnonymousNameFormBuilder(private val anonymousSignerName: KVar<String>, private val anonymousNameInputId: String): (ElementCreator<DivElement>) -> BasicFormInput {
    override fun invoke(creator: ElementCreator<DivElement>): BasicFormInput {
        creator.label().i18nText(
            "ui.modals.signDocumentModal.anonymousNameLabel",
            "Ihr Name"
        )

        // The placeholder is looked up through creator.i18n and falls back to "Ihr Name". The
        // returned BasicFormInput is the caller's handle to this field.
        return creator.formInput(
            null,
            creator.i18n("ui.modals.signDocumentModal.anonymousNamePlaceholder", "Ihr Name"),
            true,
            anonymousSignerName,
            id = anonymousNameInputId
        )
    }

}
