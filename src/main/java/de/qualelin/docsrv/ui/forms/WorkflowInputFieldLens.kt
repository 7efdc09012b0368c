/*
 * Maps a WorkflowInputResult to one of its nullable string properties and back, so a form input
 * can edit a single field through KVar.map. The reflective lookups run once, at construction. A
 * class without copy(), or a property with no matching copy parameter, therefore fails when the
 * lens is created rather than on the first edit.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions

import kweb.state.ReversibleFunction

// Reads a property of the result (falling back to a default) and writes changes back through the data class copy().
internal class WorkflowInputFieldLens(
    private val property: KProperty1<WorkflowInputResult, String?>,
    private val defaultValue: String,
    name: String
) : ReversibleFunction<WorkflowInputResult, String>(name) {

    private val kClass = WorkflowInputResult::class

    /**
     * The copy function is found by name among the member functions of WorkflowInputResult.
     */
    private val copyFunc: KFunction<*> =
        kClass.memberFunctions.find { it.name == "copy" }
            ?: throw IllegalStateException("Can't find `copy` function in class ${kClass.simpleName}, are you sure it's a data object?")

    private val instanceParam: KParameter = copyFunc.instanceParameter
        ?: throw IllegalStateException("Unable to obtain instanceParam")

    /**
     * Matching by name relies on the copy parameter names equalling the property names, which
     * holds for primary-constructor properties of a data class.
     */
    private val fieldParam: KParameter = copyFunc.parameters.find { it.name == property.name }
        ?: throw IllegalStateException("Unable to identify parameter for ${property.name} in ${kClass.simpleName}.copy() function")

    override fun invoke(from: WorkflowInputResult): String {
        // A null field reads as defaultValue, so the bound input never receives null.
        return (property.invoke(from) ?: defaultValue)
    }

    override fun reverse(original: WorkflowInputResult, change: String): WorkflowInputResult {
        // callBy passes only the instance and the changed field. Every other copy parameter keeps
        // its default, the original's value, so only this one field differs in the returned
        // object.
        return copyFunc.callBy(
            mapOf(
                instanceParam to original,
                fieldParam to change
            )
        ) as WorkflowInputResult
    }
}
