/*
 * Writes each selected value, null included, into the given KVar.
 */
package de.qualelin.docsrv.ui.forms

import kweb.state.KVar

internal class ValueSetter(val valueKvar: KVar<String?>) : (String?) -> Unit {
    override fun invoke(it: String?) {
        valueKvar.value = it
    }
}
