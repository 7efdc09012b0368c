/*
 * Two-way mapping for providerName: a null name reads as "", and writing returns a copy of the
 * config with the edited name.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.OAuth2ProviderConfig

import kweb.state.ReversibleFunction

class OAuth2ProviderNameFunction : ReversibleFunction<OAuth2ProviderConfig, String>("providerName") {
    override fun invoke(from: OAuth2ProviderConfig) = from.providerName ?: ""
    override fun reverse(original: OAuth2ProviderConfig, change: String): OAuth2ProviderConfig {
        return original.copy(providerName = change)
    }
}
