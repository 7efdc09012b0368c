/*
 * Starts an OAuth2 login when clicked. It reads the provider config from inboundConfig and
 * requires a client ID and secret. It then stores a random state for the browser session, asks
 * GenericOAuth2Service for the authorization URL and navigates the page there. Any exception is
 * logged and shown as an error toast in pageArea.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.OAuth2ProviderConfig
import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.model.getOrCreateSessionId
import de.qualelin.docsrv.services.GenericOAuth2Service
import de.qualelin.docsrv.ui.PageArea
import de.qualelin.docsrv.ui.ToastKind

import java.util.UUID

import kweb.Element
import kweb.ElementCreator
import kweb.html.events.MouseEvent
import kweb.logger
import kweb.state.KVar

internal class OAuth2LoginClickHandler(
    private val inboundConfig: KVar<InboundMailConfig>,
    private val pageArea: PageArea,
    private val creator: ElementCreator<Element>
) : (MouseEvent) -> Unit {
    override fun invoke(it: MouseEvent) {
        try {
            // A null oauth2Config is turned into an exception so the catch below reports it as a
            // toast instead of redirecting.
            val config: OAuth2ProviderConfig = inboundConfig.value.oauth2Config ?: throw Exception("OAuth2 configuration missing")

            // A null or blank credential stops here with a localized error, before any state is
            // stored or redirect made.
            if (config.clientId.isNullOrBlank() || config.clientSecret.isNullOrBlank()) {
                pageArea.showToast(
                    creator.i18n("ui.forms.system.mailSettingsEditForm.oauth2.missingConfig", "Client ID und Client Secret sind erforderlich."),
                    ToastKind.Error
                )
                return
            }

            // Ensure session exists
            val sessionId = creator.browser.getOrCreateSessionId()

            // Generate random state and remember it for this session
            val state = UUID.randomUUID().toString()
            Sessions.setOAuthState(sessionId ?: "", state)

            // Create service and get authorization URL
            val oauth2Service = GenericOAuth2Service(config)
            val authUrl = oauth2Service.getAuthorizationUrl(state)

            // Redirect to OAuth2 authorization URL; escape it for the single-quoted JS string
            val escapedUrl = authUrl.replace("\\", "\\\\").replace("'", "\\'")
            // Navigation runs as script in the current page, replacing it with the provider's
            // page.
            creator.browser.doc.body.execute("window.location.href='$escapedUrl';")
        } catch (ex: Exception) {
            logger.error("OAuth2 initialization failed", ex)
            // This toast shows the raw exception message, unlike the localized one above.
            pageArea.showToast("Fehler: ${ex.message}", ToastKind.Error)
        }
    }
}
