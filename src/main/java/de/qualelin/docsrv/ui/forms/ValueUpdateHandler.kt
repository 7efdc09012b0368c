/*
 * A callback that stores each incoming value, null included, into the given state variable.
 */
package de.qualelin.docsrv.ui.forms

import kweb.state.KVar

internal class ValueUpdateHandler(
    private val valueKvar: KVar<String?>
) : (String?) -> Unit {

    override fun invoke(it: String?) {
        valueKvar.value = it
    }
}
