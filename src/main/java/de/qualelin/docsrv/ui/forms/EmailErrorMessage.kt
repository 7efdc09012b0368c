/*
 * Validates the result's value as an e-mail address, returning null when acceptable or a localized
 * error text otherwise.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.WorkflowInputResult
import kweb.ElementCreator
import kweb.state.KVar

class EmailErrorMessage( private val result: KVar<WorkflowInputResult>, private val creator: ElementCreator<*>):() -> String?{
    override fun invoke(): String? {
            // Blank or null is accepted, so the field is optional; the !! runs only on non-blank
            // values.
            return if (result.value.value.isNullOrBlank() ||  // no mail at all is okay
                mailRegex.matches(result.value.value!!))
                null
            else
                creator.i18n("ui.modals.signDocumentModal.inputValidEmailMessage", "Bitte geben Sie eine g\ufffdltige E-Mail-Adresse an")
    }


}
