/*
 * Sends a plain-text notice that a document was signed, through the SMTP server in an
 * OutboundMailConfig. The language is picked from the recipient's locale. The result tells whether
 * sending worked, and failures are logged, not thrown.
 */
package unnamed

import de.qualelin.docsrv.model.OutboundMailConfig
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.Transport
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Locale
import java.util.Properties
import kweb.logger

/**
 * The languages the notice text exists in; any other locale falls back to German, so Locale("EN",
 * "US") gives English and Locale.FRENCH gives German.
 */
private val mailLanguages = setOf("de", "en")

/** The language a receipt mail is written in: German or English, German when neither fits. */
fun normalizeMailLanguage(locale: Locale): Locale = Locale(locale.language.lowercase().takeIf { it in mailLanguages } ?: "de")

/** Mails [to] that the document at [documentUrl] was signed; false when the mail could not be sent. */
fun documentWasSignedMail(mailConf: OutboundMailConfig, to: String, documentUrl: String, locale: Locale): Boolean {
    // Every locale not normalized to German is written in English.
    val german = normalizeMailLanguage(locale).language == "de"
    val props = Properties().apply {
        put("mail.smtp.host", mailConf.host)
        put("mail.smtp.port", mailConf.port.toString())
        // SMTP authentication is switched on exactly when a user is configured, matching the
        // choice of send call below.
        put("mail.smtp.auth", (mailConf.user != null).toString())
    }
    // A malformed address or a failed send ends up in the catch and returns false.
    return try {
        val message = MimeMessage(Session.getInstance(props))
        message.setFrom(InternetAddress(mailConf.from))
        message.setRecipient(Message.RecipientType.TO, InternetAddress(to))
        message.setSubject(if (german) "Dokument wurde signiert" else "Document was signed", "UTF-8")
        message.setText(
            if (german) "Ein Dokument, zu dem Sie eine Empfangsbestätigung angefordert haben, wurde signiert:\n$documentUrl"
            else "A document you asked to be notified about was signed:\n$documentUrl",
            "UTF-8",
        )
        if (mailConf.user != null) Transport.send(message, mailConf.user, mailConf.password) else Transport.send(message)
        true
    } catch (e: Exception) {
        logger.warn("Receipt mail to $to failed: ${e.message}")
        false
    }
}
