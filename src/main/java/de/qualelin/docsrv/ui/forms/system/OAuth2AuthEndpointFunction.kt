/*
 * Two-way mapping between an OAuth2ProviderConfig and its authorizationEndpoint text: reading
 * shows null as "", and writing returns a copy holding the edited string.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.OAuth2ProviderConfig

import kweb.state.ReversibleFunction

class OAuth2AuthEndpointFunction : ReversibleFunction<OAuth2ProviderConfig, String>("authEndpoint") {
    override fun invoke(from: OAuth2ProviderConfig) = from.authorizationEndpoint ?: ""
    override fun reverse(original: OAuth2ProviderConfig, change: String): OAuth2ProviderConfig {
        return original.copy(authorizationEndpoint = change)
    }
}
