/*
 * Two-way mapping for clientSecret: a null secret reads as "", and each edit produces a new config
 * copy with only that field changed.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.OAuth2ProviderConfig

import kweb.state.ReversibleFunction

class OAuth2ClientSecretFunction : ReversibleFunction<OAuth2ProviderConfig, String>("clientSecret") {
    override fun invoke(from: OAuth2ProviderConfig) = from.clientSecret ?: ""
    override fun reverse(original: OAuth2ProviderConfig, change: String): OAuth2ProviderConfig {
        return original.copy(clientSecret = change)
    }
}
