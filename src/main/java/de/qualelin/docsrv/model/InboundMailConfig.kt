/*
 * Holds mutable, all-optional settings for receiving documents by mail: OAuth2 provider data and
 * tokens alongside plain server, protocol, user and password login fields.
 */
package de.qualelin.docsrv.model

data class InboundMailConfig(
    var shouldReceiveDocumentsViaMail: Boolean? = null,
    var provider: MailProvider? = null,
    var oauth2Config: OAuth2ProviderConfig? = null,
    var oauthRefreshToken: String? = null,
    var oauthAccessToken: String? = null,
    var tokenExpiresAt: Long? = null,
    var userEmail: String? = null,
    var server: String? = null,
    var protocol: InboundMailProtocol? = null,
    var user: String? = null,
    var password: String? = null,
)
