package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.DbTest
import de.qualelin.docsrv.byText
import de.qualelin.docsrv.click
import de.qualelin.docsrv.elements
import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.OAuth2ProviderConfig
import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.scripts
import de.qualelin.docsrv.type
import java.net.ServerSocket
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.reflect.KProperty1
import kweb.WebBrowser
import kweb.state.KVar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standins.startOAuth2Provider

class MailSettingsTest : DbTest() {
    /**
     * Takes the first input, in depth-first order, that has a sibling label whose text is exactly
     * label; first throws NoSuchElementException when no input matches.
     */
    private fun WebBrowser.field(label: String) = elements().first { it.tag == "input" && it.parent?.children?.any { l -> l.tag == "label" && l.textContent == label } == true }

    private fun settingsWithProvider(port: Int, secret: String): WebBrowser {
        val browser = page { mailSettingsEditForm() }
        // The provider select is picked by position as the third select on the page, so a new
        // select placed before it changes which one gets "Custom".
        browser.type(browser.elements().filter { it.tag == "select" }[2], "Custom")
        browser.type(browser.field("Client ID"), "docserver")
        browser.type(browser.field("Client Secret"), secret)
        browser.type(browser.field("Autorisierungs-Endpunkt"), "http://127.0.0.1:$port/authorize")
        browser.type(browser.field("Token-Endpunkt"), "http://127.0.0.1:$port/token")
        browser.click(browser.byText("Speichern"))
        browser.click(browser.byText("OAuth2 Login"))
        return browser
    }

    @Test
    fun `the OAuth2 login goes to the provider with the stored state and back with a token`() {
        val port = ServerSocket(0).use { it.localPort }
        val provider = startOAuth2Provider(port)
        try {
            val browser = settingsWithProvider(port, "geheim")
            // The redirect is expected in the last script sent to the page; the group captures the
            // URL between the quotes.
            val url = Regex("window.location.href='(.*)';").find(browser.scripts().last())!!.groupValues[1]
            assertTrue(url.startsWith("http://127.0.0.1:$port/authorize?response_type=code&client_id=docserver&redirect_uri="))
            // Everything after "state=" is taken as the state, which holds only while state is the
            // URL's last parameter.
            val state = URLDecoder.decode(url.substringAfter("state="), Charsets.UTF_8)

            val page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString()).body()
            // The first href on the provider page is the Allow link, which points back to
            // redirect_uri with code and state.
            val back = URI(Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1].replace("&amp;", "&"))
            val code = back.query.substringAfter("code=").substringBefore("&")
            assertTrue(handleOAuth2Callback(db, "test-session", state, code))
            assertNotNull(db.currentConfig.inboundMail!!.oauthAccessToken)
            // Repeating the same state and code must fail, so one stored state allows only one
            // successful callback.
            assertFalse(handleOAuth2Callback(db, "test-session", state, code))
        } finally {
            provider.stop()
        }
    }

    @Test
    fun `a blank client secret shows the error toast and stores no state`() {
        // Port 1 is never contacted here, because the blank secret has to stop the login before
        // any redirect.
        val browser = settingsWithProvider(1, "")
        assertTrue(browser.elements().any { it.textContent == "Client ID und Client Secret sind erforderlich." })
        // Null means the login stored no state for the session.
        assertNull(Sessions.takeOAuthState("test-session"))
        assertTrue(browser.scripts().none { it.contains("window.location.href=") })
    }

    @Test
    fun `a wrong state stores no token`() {
        Sessions.setOAuthState("s1", "right")
        db.saveConfig(db.currentConfig.copy(inboundMail = InboundMailConfig(oauth2Config = OAuth2ProviderConfig(tokenEndpoint = "http://127.0.0.1:1/token"))))
        assertFalse(handleOAuth2Callback(db, "s1", "wrong", "code"))
        // A null state for a session with nothing stored is rejected too.
        assertFalse(handleOAuth2Callback(db, "s2", null, "code"))
        assertNull(db.currentConfig.inboundMail!!.oauthAccessToken)
    }

    @Test
    fun `PropertyOrDefault reads the default for an unset field and changes only its field`() {
        @Suppress("UNCHECKED_CAST")
        val server = PropertyOrDefault(ServerProperty as KProperty1<InboundMailConfig, Any?>, "", "server")
        val config = KVar(InboundMailConfig(user = "u", password = "p"))
        val field = config.map(server)
        // server was never set, so the read returns the default "" given above.
        assertEquals("", field.value)
        field.value = "imap.example.org"
        // The write goes back through the reverse mapping and replaces only server, so user and
        // password stay as they were.
        assertEquals(InboundMailConfig(user = "u", password = "p", server = "imap.example.org"), config.value)
    }
}
