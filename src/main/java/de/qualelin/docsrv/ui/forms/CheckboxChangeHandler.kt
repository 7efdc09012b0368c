/*
 * Stores the new checkbox state in the result's value as "true" or "false", ignoring the old
 * state.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult
import kweb.state.KVar

class CheckboxChangeHandler(val result: KVar<WorkflowInputResult> ) : (Boolean, Boolean) -> Unit {
    override fun invoke(oldVal: Boolean, newVal: Boolean) {
        result.value.value = newVal.toString()
    }

}
