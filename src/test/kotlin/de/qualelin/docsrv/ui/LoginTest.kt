/*
 * Calls DoLoginAction directly with a LoginState holding the name and password. It captures every
 * state the action passes back through its setter, then checks the session user and redirect
 * script after a match and the error and loading flags after a mismatch.
 */
package de.qualelin.docsrv.ui

import de.qualelin.docsrv.DbTest
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.scripts
import de.qualelin.docsrv.ui.auth.DoLoginAction
import de.qualelin.docsrv.ui.auth.LoginState
import kweb.ElementCreator
import kweb.WebBrowser
import kweb.state.KVar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoginTest : DbTest() {
    private fun login(user: String, password: String): Pair<WebBrowser, LoginState> {
        val browser = WebBrowser()
        // This is a var because the action reports new states through the callback, so the pair
        // returned holds the last state it set.
        var state = LoginState(KVar(user), KVar(password))
        DoLoginAction({ state = it }, state, ElementCreator(browser.doc.body))()
        return browser to state
    }

    @Test
    fun `the right pair starts the session and opens the document list`() {
        // "ADMIN" logs in as the seeded "admin", so name matching ignores case.
        val (browser, state) = login("ADMIN", "secret")
        assertEquals("Ada", browser.authenticatedUser?.firstName)
        assertTrue(browser.scripts().last().contains("window.location.href = \"/\""))
        assertFalse(state.hasError)
    }

    @Test
    fun `a wrong password, an unknown name and a name that only contains the user's fail alike`() {
        // "adm" and "xadminx" only partly match the user name, and they must fail exactly like a
        // wrong password, so the name has to match in full.
        for ((user, password) in listOf("admin" to "wrong", "nobody" to "secret", "adm" to "secret", "xadminx" to "secret")) {
            val (browser, state) = login(user, password)
            assertTrue(state.hasError, user)
            assertFalse(state.isLoading)
            assertNull(browser.authenticatedUser)
        }
    }
}
