/*
 * Turns message keys into text in the session language, picks a translation out of a map keyed by
 * language code, and gives a two-way string view onto one field of a workflow input result. Each
 * of these falls back to a given default instead of failing.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.ui.forms.WorkflowInputFieldLens
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import kotlin.reflect.KProperty1
import kweb.Element
import kweb.ElementCreator
import kweb.state.KVar

/** The text for [i18nKey] in the session language (bundle `i18n/messages`), else [default]. */
fun ElementCreator<*>.i18n(i18nKey: String, default: String): String = try {
    // getBundle throws MissingResourceException both when no bundle exists for the locale chain
    // and when the key is absent, so either case yields the default.
    ResourceBundle.getBundle("i18n/messages", browser.sessionLanguage).getString(i18nKey)
} catch (e: MissingResourceException) {
    default
}

fun Element.i18nText(i18nKey: String, default: String): Element = text(ElementCreator(this).i18n(i18nKey, default))

/** The entry for the locale's language, else [default]. */
fun Map<String, String>?.getForLocale(locale: Locale, default: String?): String? = this?.get(locale.language) ?: default

/** A two-way view on one field of the result; a null field reads as [default]. */
fun KVar<WorkflowInputResult>.propertyOrDefault(property: KProperty1<WorkflowInputResult, String?>, default: String): KVar<String> =
    map(WorkflowInputFieldLens(property, default, "prop: ${property.name}"))
