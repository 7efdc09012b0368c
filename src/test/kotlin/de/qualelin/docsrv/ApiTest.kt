/*
 * Starts the whole server on a free local port and checks the OpenAPI description's info block and
 * that the root page still serves the program's page. A second test writes a public key with a
 * nested verification to JSON and reads it back, expecting an equal object.
 */
package de.qualelin.docsrv

import com.fasterxml.jackson.databind.ObjectMapper
import de.qualelin.docsrv_api.model.PublicKeyResponse
import de.qualelin.docsrv_api.model.PublicKeyVerification
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kweb.util.gson
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ApiTest {
    @Test
    fun `the API description carries what KwebFeatureSwaggerConfig sets and leaves the root page to the program`() {
        // Port 0 lets the system choose a free port, which is read and released before the server
        // binds it.
        val port = ServerSocket(0).use { it.localPort }
        val server = embeddedServer(CIO, host = "127.0.0.1", port = port) { docServer("node_modules") }.start()
        try {
            // Each call builds its own client and reads the body as a string.
            val get = { path: String -> HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).build(), HttpResponse.BodyHandlers.ofString()) }
            val info = gson.fromJson(get("/apidocs/openapi.json").body(), Map::class.java)["info"] as Map<*, *>
            assertEquals("DocServer", info["title"])
            assertEquals("0.1", info["version"])
            assertEquals(mapOf("name" to "Jane Doe", "url" to "https://www.acme-docs.example"), info["contact"])
            val root = get("/")
            assertEquals(200, root.statusCode())
            // The root page must answer 200 with a page containing KWEB_ID, so the API description
            // does not take over the path "/".
            assertTrue(root.body().contains("KWEB_ID"))
        } finally {
            // Stopping in finally keeps the port from staying bound when an assertion fails.
            server.stop()
        }
    }

    @Test
    fun `a public key with its verification survives a Jackson round trip`() {
        val key = PublicKeyResponse().publicKey("MFkw").verboseName("DocServer").created("2026-12-15")
            .verification(PublicKeyVerification().isAddressVerified(true).signedByParty("Jane Doe").signedAt("2026-12-01"))
        val mapper = ObjectMapper()
        val json = mapper.writeValueAsString(key)
        // Checks that the nested verification's flag is written under its JSON name.
        assertTrue(json.contains("\"isAddressVerified\":true"))
        // Equality relies on PublicKeyResponse.equals comparing all fields, the nested
        // verification included.
        assertEquals(key, mapper.readValue(json, PublicKeyResponse::class.java))
    }
}
