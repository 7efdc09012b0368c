/*
 * Supplies a form check that returns a localized "name required" message when the browser has no
 * authenticated user and the anonymous signer name is blank, and returns null otherwise.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.authenticatedUser
import kweb.Element
import kweb.ElementCreator
import kweb.state.KVar

internal class AnonymousNameValidator(
    private val creator: ElementCreator<Element>,
    private val anonymousSignerName: KVar<String>,
) : () -> String? {
    override fun invoke(): String? {
        val noAuthenticationUser = creator.browser.authenticatedUser == null
        val emptyAnonymousName = anonymousSignerName.value.trim().isBlank()

        // Once a user is logged in the name is never required, so any value passes, whitespace
        // included.
        return if (noAuthenticationUser && emptyAnonymousName) {
            creator.i18n(
                "ui.modals.signDocumentModal.anonymousNameRequired",
                "Bitte geben Sie Ihren Namen ein"
            )
        } else {
            null
        }
    }
}
