/*
 * Data classes for the single stored config document and its parts. DbContext reads and saves the
 * config, and setUp overwrites the hostname, outbound mail, design and default workflow on every
 * start. Every field has a default, so each class can be built without arguments.
 */
package de.qualelin.docsrv.model

/** The instance's settings as stored in the database; the start writes the settings file's part. */
data class Config(
    var _id: String = "current",
    var hostname: String = "",
    var design: DesignConfig? = null,
    var outboundMail: OutboundMailConfig? = null,
    var inboundMail: InboundMailConfig? = null,
    var defaultWorkflow: Workflow? = null,
)

data class DesignConfig(
    /** Base64 PNG drawn under the signature of a logged-in user. */
    var signatureBackground: String? = null,
)

/**
 * setUp fills host and from from the settings, and user and password stay null when those settings
 * are absent.
 */
data class OutboundMailConfig(
    var host: String = "",
    var port: Int = 25,
    var user: String? = null,
    var password: String? = null,
    var from: String = "",
)

data class OAuth2ProviderConfig(
    var providerName: String? = null,
    var clientId: String? = null,
    var clientSecret: String? = null,
    var authorizationEndpoint: String? = null,
    var tokenEndpoint: String? = null,
    var scope: String? = null,
)

/** How the inbound mailbox is logged in to: user and password, or an OAuth2 token. */
enum class MailProvider { Standard, OAuth2 }

enum class InboundMailProtocol { IMAP, POP3 }

class TagAppendRules
