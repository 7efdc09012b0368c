/*
 * Keeps logins and pending OAuth2 states in memory, keyed by a session id that lives in a browser
 * cookie and is cached in the Kweb browser's data. Nothing here removes a login, and all entries
 * are lost when the process ends.
 */
package de.qualelin.docsrv.model

import de.qualelin.docsrv.ui.getOrDetectBrowserLanguage
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kweb.WebBrowser

const val SESSION_COOKIE = "DOCSRV_SESSION"

/** Logged-in users and pending OAuth2 logins, by session id (the session cookie). */
object Sessions {
    private val users = ConcurrentHashMap<String, User>()
    private val oauthStates = ConcurrentHashMap<String, String>()

    fun start(browser: WebBrowser, sessionId: String, user: User) {
        users[sessionId] = user
        // Caching the id on the browser lets later lookups in this connection find it without the
        // cookie.
        browser.data[SESSION_COOKIE] = sessionId
    }

    fun user(sessionId: String?): User? = sessionId?.let { users[it] }

    fun setOAuthState(sessionId: String, state: String) {
        oauthStates[sessionId] = state
    }

    /** The state stored for this session, removed so that it is used once. */
    fun takeOAuthState(sessionId: String?): String? = sessionId?.let { oauthStates.remove(it) }
}

/** The session id from the session cookie; without one, a new id is made and set as the cookie. */
fun WebBrowser.getOrCreateSessionId(): String? = data.getOrPut(SESSION_COOKIE) {
    // A new id goes to the browser as a site-wide cookie so later page loads carry it, and
    // getOrPut caches the id in data in both cases.
    cookies[SESSION_COOKIE] ?: UUID.randomUUID().toString().also {
        execute("document.cookie = '$SESSION_COOKIE=$it; path=/; SameSite=Lax';")
    }
} as String

/**
 * The id cached on this browser wins over the request cookie, and an unknown id gives null.
 */
val WebBrowser.authenticatedUser: User?
    get() = Sessions.user(data[SESSION_COOKIE] as String? ?: cookies[SESSION_COOKIE])

val WebBrowser.sessionLanguage: Locale get() = getOrDetectBrowserLanguage()
