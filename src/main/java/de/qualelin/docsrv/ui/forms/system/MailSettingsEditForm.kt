/*
 * Edits the inbound mail settings held in the stored config and completes the OAuth2 login for
 * them. The page keeps a working copy in inboundConfig. Checkbox and provider changes mutate the
 * held object in place, while the text fields swap in copies made by PropertyOrDefault, so both
 * kinds of edit meet in inboundConfig.value. Nothing is stored until Save writes that value back
 * into the current config. The callback route then checks the state stored for the session, trades
 * the returned code for tokens and saves them, redirecting to the settings page either way.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.InboundMailProtocol
import de.qualelin.docsrv.model.MailProvider
import de.qualelin.docsrv.model.OAuth2ProviderConfig
import de.qualelin.docsrv.model.SESSION_COOKIE
import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.services.GenericOAuth2Service
import de.qualelin.docsrv.services.OAuth2Providers
import de.qualelin.docsrv.ui.ToastKind
import de.qualelin.docsrv.ui.checkBoxInput
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.docsrv.ui.formInput
import de.qualelin.docsrv.ui.pageHeader
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.time.Instant
import kotlin.reflect.KProperty1
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.div
import kweb.h4
import kweb.label
import kweb.logger
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.ReversibleFunction

/** The inbound mail settings page (i18n keys `ui.forms.system.mailSettingsEditForm`). */
fun ElementCreator<*>.mailSettingsEditForm() {
    // The header area is kept so buttons can show toasts on it.
    val pageArea = pageHeader(this)
    // A config with no inbound settings yet starts from a fresh InboundMailConfig.
    val inboundConfig = KVar(db().currentConfig.inboundMail ?: InboundMailConfig())
    val oauth2Config = KVar(inboundConfig.value.oauth2Config ?: OAuth2ProviderConfig())
    oauth2Config.addListener(OAuth2ConfigSetter(inboundConfig))
    // Prefixes the shared i18n key path so each call gives only the last part of the key.
    fun t(key: String, default: String) = i18n("ui.forms.system.mailSettingsEditForm.$key", default)

    div(fomantic.ui.main.container).new {
        h4(fomantic.ui.header).i18nText("ui.forms.system.mailSettingsEditForm.title", "Mail-Einstellungen")
        div(fomantic.ui.form).new {
            // `== true` makes an unset flag show as unchecked.
            val receive = KVar(inboundConfig.value.shouldReceiveDocumentsViaMail == true)
            // Mutates whatever object inboundConfig currently holds, so the change is kept even
            // after a text field has replaced that object with a copy.
            receive.addListener { _, new -> inboundConfig.value.shouldReceiveDocumentsViaMail = new }
            div(fomantic.field).new { checkBoxInput(t("receiveDocuments", "Dokumente per Mail empfangen"), receive) }

            div(fomantic.field).new {
                label().text(t("provider", "Anmeldung"))
                // The empty option means no provider: "" or null become null, and any other value
                // is one of the enum names offered, so valueOf finds it.
                dropdown(mapOf("" to "") + MailProvider.values().associate { it.name to it.name }, KVar(inboundConfig.value.provider?.name))
                    .onSelect { name -> inboundConfig.value.provider = name?.takeIf { it.isNotEmpty() }?.let(MailProvider::valueOf) }
            }
            div(fomantic.field).new {
                label().text(t("protocol", "Protokoll"))
                // An unset protocol is shown as IMAP.
                val protocol = KVar(inboundConfig.value.protocol?.name ?: InboundMailProtocol.IMAP.name)
                protocol.addListener(ProtocolSetter(inboundConfig))
                dropdown(InboundMailProtocol.values().associate { it.name to it.name }, protocol)
            }
            // The default "" makes an unset field show as empty, and typing replaces
            // inboundConfig.value with a copy that changes only this field.
            formInput(t("server", "Server"), boundTo = inboundConfig.text(PropertyOrDefault(ServerProperty.ofConfig(), "", "server")))
            formInput(t("user", "Benutzer"), boundTo = inboundConfig.text(PropertyOrDefault(UserProperty.ofConfig(), "", "user")))
            formInput(t("password", "Passwort"), boundTo = inboundConfig.text(PropertyOrDefault(PasswordProperty.ofConfig(), "", "password")), inputType = InputType.password)
            formInput(t("userEmail", "E-Mail-Adresse"), boundTo = inboundConfig.text(PropertyOrDefault(UserEmailProperty.ofConfig(), "", "userEmail")))

            h4(fomantic.ui.header).text("OAuth2")
            div(fomantic.field).new {
                label().text(t("oauth2.template", "Vorlage"))
                // The template choice is not read from the config, so the dropdown always opens
                // empty.
                val template = KVar("")
                template.addListener(OAuth2TemplateSetter(inboundConfig, oauth2Config))
                dropdown(mapOf("" to "") + OAuth2Providers.names.associateWith { it }, template)
            }
            formInput(t("oauth2.providerName", "Anbieter"), boundTo = oauth2Config.map(OAuth2ProviderNameFunction()))
            formInput(t("oauth2.clientId", "Client ID"), boundTo = oauth2Config.map(OAuth2ClientIdFunction()))
            formInput(t("oauth2.clientSecret", "Client Secret"), boundTo = oauth2Config.map(OAuth2ClientSecretFunction()), inputType = InputType.password)
            formInput(t("oauth2.authEndpoint", "Autorisierungs-Endpunkt"), boundTo = oauth2Config.map(OAuth2AuthEndpointFunction()))
            formInput(t("oauth2.tokenEndpoint", "Token-Endpunkt"), boundTo = oauth2Config.map(OAuth2TokenEndpointFunction()))
            formInput(t("oauth2.scope", "Scope"), boundTo = oauth2Config.map(OAuth2ScopeFunction()))
            // The expiry is epoch milliseconds, printed as an ISO-8601 UTC instant; it is shown
            // only when set when the page is built.
            inboundConfig.value.tokenExpiresAt?.let {
                p().text(t("oauth2.tokenStored", "Token gespeichert, gültig bis {time}").replace("{time}", Instant.ofEpochMilli(it).toString()))
            }

            button(fomantic.ui.primary.button).on.click {
                // The config is read again at click time, so only the inbound part is replaced and
                // the other settings stay as stored.
                db().saveConfig(db().currentConfig.copy(inboundMail = inboundConfig.value))
                pageArea.showToast(t("saved", "Gespeichert"), ToastKind.Success)
            }.text(t("save", "Speichern"))
            button(fomantic.ui.button).on.click(OAuth2LoginClickHandler(inboundConfig, pageArea, this))
                .text(t("oauth2.login", "OAuth2 Login"))
        }
    }
}

/** The property references (ServerProperty, ...) typed for [InboundMailConfig]. */
@Suppress("UNCHECKED_CAST")
private fun KProperty1<*, *>.ofConfig() = this as KProperty1<InboundMailConfig, Any?>

/** A text field of the config; its values are the field's strings. */
@Suppress("UNCHECKED_CAST")
private fun KVar<InboundMailConfig>.text(property: ReversibleFunction<InboundMailConfig, Any>): KVar<String> = map(property) as KVar<String>

/**
 * Where the OAuth2 provider sends the browser back: with the state stored for this session, the
 * code is traded for tokens, which are stored in the inbound mail settings. Returns whether it did.
 */
fun handleOAuth2Callback(db: DbContext, sessionId: String?, state: String?, code: String?): Boolean {
    val expected = Sessions.takeOAuthState(sessionId)
    // A missing or mismatched state, or a missing code, fails before anything in the config
    // changes.
    if (expected == null || state != expected || code == null) return false
    val config = db.currentConfig
    val inbound = config.inboundMail ?: InboundMailConfig()
    // A missing OAuth2 configuration throws here, and the route turns that into a failed redirect.
    val tokens = GenericOAuth2Service(inbound.oauth2Config ?: throw IllegalStateException("OAuth2 configuration missing")).exchangeCode(code)
    inbound.oauthAccessToken = tokens.accessToken
    inbound.oauthRefreshToken = tokens.refreshToken
    // A lifetime in seconds becomes absolute epoch milliseconds: 3600 gives now + 3,600,000. With
    // no lifetime the expiry is null.
    inbound.tokenExpiresAt = tokens.expiresInSeconds?.let { System.currentTimeMillis() + it * 1000 }
    db.saveConfig(config.copy(inboundMail = inbound))
    return true
}

fun Route.oauth2CallbackRoute() {
    get("/oauth2/callback") {
        val parameters = call.request.queryParameters
        // Any exception from the exchange or the save is logged and handled like a rejected
        // callback.
        val stored = try {
            handleOAuth2Callback(DbContext.current, call.request.cookies[SESSION_COOKIE], parameters["state"], parameters["code"])
        } catch (e: Exception) {
            logger.error("OAuth2 token exchange failed", e)
            false
        }
        // The query flag lets the settings page tell a failed login from a stored one.
        call.respondRedirect(if (stored) "/settings/mail" else "/settings/mail?oauth2=failed")
    }
}
