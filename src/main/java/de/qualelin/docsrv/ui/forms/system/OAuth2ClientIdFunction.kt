/*
 * Two-way mapping for clientId: a null id reads as "", and an edit yields a copied config, so an
 * emptied field stores "" rather than null.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.OAuth2ProviderConfig

import kweb.state.ReversibleFunction

class OAuth2ClientIdFunction : ReversibleFunction<OAuth2ProviderConfig, String>("clientId") {
    override fun invoke(from: OAuth2ProviderConfig) = from.clientId ?: ""
    override fun reverse(original: OAuth2ProviderConfig, change: String): OAuth2ProviderConfig {
        return original.copy(clientId = change)
    }
}
