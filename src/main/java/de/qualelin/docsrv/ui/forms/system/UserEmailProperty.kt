/*
 * Property reference that reads and writes userEmail on an InboundMailConfig through casts: a
 * receiver of another type throws ClassCastException, and set accepts only a String or null.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.InboundMailConfig

import kotlin.jvm.internal.MutablePropertyReference1Impl

object UserEmailProperty : MutablePropertyReference1Impl(InboundMailConfig::class.java,
    "userEmail", "getUserEmail()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as InboundMailConfig).userEmail
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as InboundMailConfig).userEmail = value as String?
    }
}
