/*
 * When the selected provider template changes, loads OAuth2Providers defaults for the new template
 * name and stores that same object both in the inbound config, in place, and in oauth2Config. The
 * old template is ignored.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.OAuth2ProviderConfig
import de.qualelin.docsrv.services.OAuth2Providers

import kweb.state.KVar

internal class OAuth2TemplateSetter(
    private val inboundConfig: KVar<InboundMailConfig>,
    private val oauth2Config: KVar<OAuth2ProviderConfig>
) : (String, String) -> Unit {
    override fun invoke(
        oldTemplate: String,
        newTemplate: String
    ) {
        val defaults = OAuth2Providers.getDefaults(newTemplate)
        inboundConfig.value.oauth2Config = defaults
        oauth2Config.value = defaults
    }
}
