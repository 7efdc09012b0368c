/*
 * A change listener that copies the new string into the value field of the result object the KVar
 * currently holds, ignoring the old string.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult

import kweb.state.KVar

internal class ResultUpdateHandler(
    private val result: KVar<WorkflowInputResult>
) : (String?, String?) -> Unit {

    override fun invoke(oldVal: String?, newVal: String?) {
        result.value.value = newVal
    }
}
