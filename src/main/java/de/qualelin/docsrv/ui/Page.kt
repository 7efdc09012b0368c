/*
 * Builds the page frame for logged-in pages: a menu of fixed links and a toast slot driven by one
 * KVar. PageArea wraps that KVar, so callers only pass a message and a kind. The file also adds
 * browser helpers for navigation and for the tab's language, plus a few Fomantic UI class
 * shortcuts.
 */
package de.qualelin.docsrv.ui

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import java.util.Locale
import kweb.ElementCreator
import kweb.WebBrowser
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.FomanticUIClasses
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kweb.util.gson

/**
 * cssClass is the Fomantic message variant added to the toast's classes; for example, Error gives
 * "ui message negative".
 */
enum class ToastKind(val cssClass: String) { Error("negative"), Success("positive") }

/** The page's menu and the place where toasts show. */
class PageArea(private val toast: KVar<Pair<String, ToastKind>?>) {
    fun showToast(message: String, kind: ToastKind) {
        // Setting a new pair re-renders the toast slot built in pageHeader, so only the latest
        // message shows.
        toast.value = message to kind
    }
}

/**
 * The toast KVar is local to this call, so the returned PageArea is the caller's only way to show
 * a toast on this page.
 */
fun pageHeader(creator: ElementCreator<*>): PageArea {
    val toast = KVar<Pair<String, ToastKind>?>(null)
    creator.div(fomantic.ui.menu).new {
        listOf(
            "/" to i18n("ui.pageHeader.documents", "Dokumente"),
            "/add" to i18n("ui.pageHeader.addDocument", "Dokument hinzufügen"),
            "/settings/mail" to i18n("ui.pageHeader.mailSettings", "Mail-Einstellungen"),
        ).forEach { (path, label) ->
            element("a", mapOf("class" to "item", "href" to path)).text(label)
        }
    }
    // Nothing renders while the value is null; the fixed position puts the message in the
    // top-right corner above the content.
    creator.render(toast) { shown ->
        shown?.let { (message, kind) ->
            div(mapOf("class" to "ui message ${kind.cssClass}", "style" to "position: fixed; top: 1em; right: 1em; z-index: 2000;")).text(message)
        }
    }
    return PageArea(toast)
}

/**
 * gson turns the path into a quoted JavaScript string literal, so quotes or backslashes in the
 * path stay part of the string.
 */
fun WebBrowser.navigateTo(path: String) = execute("window.location.href = ${gson.toJson(path)};")

/** Opens the document's own page. */
fun WebBrowser.navigateTo(doc: Document) = navigateTo("/d/${doc._id}")

/** The language of this tab: chosen before, else the first one the browser asks for, else German. */
fun WebBrowser.getOrDetectBrowserLanguage(): Locale = data.getOrPut("language") {
    // Takes the first Accept-Language entry and drops its quality part; for example,
    // "de-AT,de;q=0.9,en;q=0.8" gives "de-AT". A missing or blank header falls back to German.
    // getOrPut stores the result under "language", so later calls return that Locale without
    // reading the headers again.
    headers["Accept-Language"]?.split(",")?.firstOrNull()?.substringBefore(";")?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { Locale.forLanguageTag(it) } ?: Locale.GERMAN
} as Locale

/**
 * Adds "active" only when isActive is true and otherwise returns the same classes, so it can sit
 * inside a call chain.
 */
fun FomanticUIClasses.active(isActive: Boolean) = if (isActive) with("active") else this
val FomanticUIClasses.qrcode get() = with("qrcode")
val FomanticUIClasses.mobileOnly get() = with("mobile only")
val FomanticUIClasses.tabletOnly get() = with("tablet only")
val FomanticUIClasses.computerScreenOnly get() = with("computer only")
