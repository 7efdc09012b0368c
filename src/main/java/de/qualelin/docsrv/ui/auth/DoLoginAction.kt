/*
 * Handles one login attempt as a callable object: it marks the state as loading, looks up the user
 * by name, and checks the password hash. On success it starts a session and navigates to the root
 * page; otherwise it stores an error flag.
 */
package de.qualelin.docsrv.ui.auth

import de.qualelin.docsrv.checkPasswordHash
import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.model.getOrCreateSessionId
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.navigateTo
import kweb.ElementCreator
import kweb.logger
import org.litote.kmongo.findOne
import org.litote.kmongo.regex

/**
 * Both state updates copy from the snapshot passed in here, not from any newer state.
 */
class DoLoginAction(
    private val setState: (LoginState) -> Unit,
    private val state: LoginState,
    private val element: ElementCreator<*>
) : () -> Unit {

    override fun invoke() {
        setState(state.copy(isLoading = true))
        // Only the password length is logged, masked: "abc" becomes "***".
        logger.info("Username " + state.user.value + " Passwort " + "*".repeat(state.password.value.length))
        // case-insensitive exact match on the entered user name
        val user: User? = element.db().users.findOne(
            (User::username).regex("^" + Regex.escape(state.user.value) + "$", "i")
        )
        // An unknown user and a wrong password take the same branch, so the UI cannot tell them
        // apart.
        if (user != null && checkPasswordHash(user.passwordHash, state.password.value)) {
            // The !! throws if no session id is returned.
            Sessions.start(element.browser, element.browser.getOrCreateSessionId()!!, user)
            element.browser.navigateTo("/")
        } else {
            // es ist ein fehler aufgetreten
            setState(state.copy(isLoading = false, hasError = true))
        }
    }
}
