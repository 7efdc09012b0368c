/*
 * Two-way mapping for tokenEndpoint: a null endpoint reads as "", and an edit returns a config
 * copy with the new endpoint.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.OAuth2ProviderConfig

import kweb.state.ReversibleFunction

class OAuth2TokenEndpointFunction : ReversibleFunction<OAuth2ProviderConfig, String>("tokenEndpoint") {
    override fun invoke(from: OAuth2ProviderConfig) = from.tokenEndpoint ?: ""
    override fun reverse(original: OAuth2ProviderConfig, change: String): OAuth2ProviderConfig {
        return original.copy(tokenEndpoint = change)
    }
}
