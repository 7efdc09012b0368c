/*
 * Property reference that reads and writes server on an InboundMailConfig through casts: a
 * receiver of another type throws ClassCastException, and set accepts only a String or null.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.InboundMailConfig

import kotlin.jvm.internal.MutablePropertyReference1Impl

object ServerProperty : MutablePropertyReference1Impl(InboundMailConfig::class.java,
    "server", "getServer()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as InboundMailConfig).server
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as InboundMailConfig).server = value as String?
    }
}
