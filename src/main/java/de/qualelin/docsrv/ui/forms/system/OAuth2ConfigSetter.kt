/*
 * Change listener that ignores the previous OAuth2 config and puts the new one into the current
 * InboundMailConfig in place, without assigning inboundConfig.value itself.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.OAuth2ProviderConfig

import kweb.state.KVar

internal class OAuth2ConfigSetter(
    private val inboundConfig: KVar<InboundMailConfig>
) : (OAuth2ProviderConfig, OAuth2ProviderConfig) -> Unit {
    override fun invoke(config: OAuth2ProviderConfig, newConfig: OAuth2ProviderConfig) {
        inboundConfig.value.oauth2Config = newConfig
    }
}
