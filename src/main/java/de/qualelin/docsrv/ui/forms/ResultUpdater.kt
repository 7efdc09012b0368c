package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult
import kweb.state.KVar

internal class ResultUpdater(val result: KVar<WorkflowInputResult>) : (String?, String?) -> Unit {
    override fun invoke(oldVal: String?, newVal: String?) {
        // This mutates the held object, so listeners on the result KVar aren't notified. The old
        // value is ignored.
        result.value.value = newVal
    }
}
