/*
 * Renders the login form from one KVar that holds a LoginState. Each new state value rebuilds the
 * whole form, so its loading and error looks always follow the current value.
 */
package de.qualelin.docsrv.ui.auth

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.ui.formInput
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.div
import kweb.h4
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render

/**
 * Immutable: changing isLoading or hasError means setting a new LoginState, while user and
 * password are KVars bound to the inputs.
 */
data class LoginState(
    val user: KVar<String>,
    val password: KVar<String>,
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
)

/** The login page: user name and password, the login button, and the error while [LoginState.hasError]. */
fun ElementCreator<*>.loginPage() {
    val state = KVar(LoginState(KVar(""), KVar("")))
    div(mapOf("class" to "ui main text container", "style" to "max-width: 400px !important; margin-top: 3em;")).new {
        h4(fomantic.ui.header).i18nText("ui.auth.login.title", "Anmelden")
        render(state) { current ->
            div(mapOf("class" to if (current.hasError) "ui form error" else "ui form")).new {
                formInput(i18n("ui.auth.login.user", "Benutzername"), boundTo = current.user)
                formInput(i18n("ui.auth.login.password", "Passwort"), boundTo = current.password, inputType = InputType.password)
                if (current.hasError) div(mapOf("class" to "ui error message")).i18nText("ui.auth.login.error", "Benutzername oder Passwort ist falsch")
                // A new DoLoginAction is built on every render, with a setter for the outer state,
                // the state shown now and this creator.
                val login = DoLoginAction({ state.value = it }, current, this)
                // The loading class follows the isLoading of the state being rendered.
                button(mapOf("class" to if (current.isLoading) "ui primary loading button" else "ui primary button"))
                    .on.click { login() }
                    .text(i18n("ui.auth.login.submit", "Anmelden"))
            }
        }
    }
}
