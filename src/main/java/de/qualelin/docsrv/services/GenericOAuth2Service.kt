/*
 * Runs the OAuth2 authorization code flow for one provider configuration. getAuthorizationUrl
 * builds the URL the user is sent to, carrying a state value, and exchangeCode posts the code that
 * comes back to the token endpoint and reads the tokens. The redirect URI defaults to the callback
 * route on the stored hostname, read when the service is constructed, so DbContext.current must be
 * set by then and both steps use the same URI. OAuth2Providers supplies endpoint templates to
 * start a configuration from.
 */
package de.qualelin.docsrv.services

import com.google.gson.JsonObject
import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.OAuth2ProviderConfig
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kweb.util.gson

/** What a token endpoint answers. */
data class OAuth2Tokens(val accessToken: String, val refreshToken: String?, val expiresInSeconds: Long?)

/** The authorization code flow against the endpoints of [config]. */
class GenericOAuth2Service(
    private val config: OAuth2ProviderConfig,
    private val redirectUri: String = "http://${DbContext.current.currentConfig.hostname}/oauth2/callback",
) {
    fun getAuthorizationUrl(state: String): String {
        val endpoint = config.authorizationEndpoint ?: throw IllegalStateException("Authorization endpoint missing")
        // An endpoint that already has a query, such as one ending in ?tenant=x, gets the
        // parameters appended with &.
        val separator = if (endpoint.contains("?")) "&" else "?"
        // A null client id or scope is left out of the query by form.
        return endpoint + separator + form(
            "response_type" to "code", "client_id" to config.clientId, "redirect_uri" to redirectUri, "scope" to config.scope, "state" to state,
        )
    }

    /** Trades the code the provider sent back for tokens; throws when the endpoint refuses. */
    fun exchangeCode(code: String): OAuth2Tokens {
        val body = form(
            "grant_type" to "authorization_code", "code" to code, "redirect_uri" to redirectUri,
            "client_id" to config.clientId, "client_secret" to config.clientSecret,
        )
        // A missing token endpoint throws before any request is sent.
        val request = HttpRequest.newBuilder(URI(config.tokenEndpoint ?: throw IllegalStateException("Token endpoint missing")))
            .header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        // The call blocks until the token endpoint answers.
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) throw IllegalStateException("Token endpoint answered ${response.statusCode()}: ${response.body()}")
        val json = gson.fromJson(response.body(), JsonObject::class.java)
        // access_token is required, so reading it throws when it is absent; refresh_token and
        // expires_in may be missing or JSON null, and then become null.
        return OAuth2Tokens(
            json["access_token"].asString,
            json["refresh_token"]?.takeUnless { it.isJsonNull }?.asString,
            json["expires_in"]?.takeUnless { it.isJsonNull }?.asLong,
        )
    }

    /**
     * Pairs with a null value are dropped, values are URL-encoded as UTF-8 while keys are not, and
     * a scope of "a b" becomes scope=a+b.
     */
    private fun form(vararg params: Pair<String, String?>) =
        params.filter { it.second != null }.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, Charsets.UTF_8) }
}

/** Templates with the endpoints of known providers. */
object OAuth2Providers {
    /**
     * The templates hold no client id or secret; those are filled in elsewhere.
     */
    private val templates = mapOf(
        "Microsoft" to OAuth2ProviderConfig(
            providerName = "Microsoft",
            authorizationEndpoint = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
            tokenEndpoint = "https://login.microsoftonline.com/common/oauth2/v2.0/token",
            scope = "https://outlook.office.com/IMAP.AccessAsUser.All offline_access",
        ),
        "Google" to OAuth2ProviderConfig(
            providerName = "Google",
            authorizationEndpoint = "https://accounts.google.com/o/oauth2/v2/auth",
            tokenEndpoint = "https://oauth2.googleapis.com/token",
            scope = "https://mail.google.com/",
        ),
        "Custom" to OAuth2ProviderConfig(providerName = "Custom"),
    )

    /**
     * mapOf keeps declaration order, so the names come in the order listed above.
     */
    val names: Set<String> get() = templates.keys

    /**
     * copy returns a separate object, so editing the result leaves the template unchanged, and an
     * unknown name gives an empty config.
     */
    fun getDefaults(template: String): OAuth2ProviderConfig = templates[template]?.copy() ?: OAuth2ProviderConfig()
}
