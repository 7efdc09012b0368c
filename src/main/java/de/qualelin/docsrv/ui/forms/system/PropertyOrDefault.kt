/*
 * Adapts one nullable property of InboundMailConfig to a KVar mapping. Reading yields the
 * property's value or a default. Writing builds a new config through the data class's copy
 * function with only that parameter set. The copy function and its parameters are looked up once
 * at construction, so a property that is not a constructor property fails when the form is built,
 * not when it is edited.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.InboundMailConfig
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions
import kweb.state.ReversibleFunction

/**
 * Reads a possibly `null` property of an [InboundMailConfig], falling back to a default value,
 * and writes changes back through the data class `copy` function.
 */
class PropertyOrDefault(
        private val property: KProperty1<InboundMailConfig, Any?>,
        private val defaultValue: Any,
        name: String) : ReversibleFunction<InboundMailConfig, Any>(name) {
    private val kClass: KClass<InboundMailConfig> = InboundMailConfig::class

    /**
     * The first member function named copy; its parameters are matched by name below.
     */
    private val copyFunc: KFunction<*> = kClass.memberFunctions.firstOrNull { it.name == "copy" }
            ?: throw IllegalStateException("Can't find `copy` function in class ${kClass.simpleName}, are you sure it's a data object?")

    /**
     * The receiver parameter, through which copy gets the object to copy from.
     */
    private val instanceParam: KParameter = copyFunc.instanceParameter
            ?: throw IllegalStateException("Unable to obtain instanceParam")

    /**
     * Copy parameters are named after the constructor properties, so property must be one of them,
     * or construction fails here.
     */
    private val fieldParam: KParameter = copyFunc.parameters.firstOrNull { it.name == property.name }
            ?: throw IllegalStateException("Unable to identify parameter for ${property.name} in ${kClass.simpleName}.copy() function")

    /**
     * A null value reads as the default: an unset server with default "" reads as "".
     */
    override fun invoke(from: InboundMailConfig): Any {
        return property.get(from) ?: defaultValue
    }

    /**
     * A change whose type does not match the parameter makes callBy throw
     * IllegalArgumentException.
     */
    override fun reverse(original: InboundMailConfig, change: Any): InboundMailConfig {
        // Only the instance and this one field are passed, so callBy fills every other copy
        // parameter with its default, the original's current value; only this field changes.
        return copyFunc.callBy(mapOf(instanceParam to original, fieldParam to change)) as InboundMailConfig
    }

}
