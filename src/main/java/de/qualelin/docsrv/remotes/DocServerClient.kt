/*
 * Posts JSON to other DocServer instances through Java's HttpClient and Jackson. Each call blocks
 * until an answer arrives, with up to 10 seconds to connect and 30 seconds per request. A status
 * outside 2xx throws IllegalStateException naming the URL and status. notifyDocumentDidChange
 * strips a trailing slash from the peer URL, so a peer given with or without one reaches the same
 * path.
 */
package de.qualelin.docsrv.remotes

import de.qualelin.docsrv.model.EmbeddedSignature
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/** Talks to other DocServer instances over HTTP; a failed call throws. */
object DocServerClient {
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    private val json = jacksonObjectMapper()

    /** Sends a signature made here to the instance that owns the document at [documentUrl]. */
    fun pushSignature(documentUrl: String, signature: EmbeddedSignature) = post("$documentUrl/signature", json.writeValueAsString(signature))

    /** Tells the instance at [peerUrl] that the document at [documentUrl] changed. */
    fun notifyDocumentDidChange(peerUrl: String, documentUrl: String) =
        post("${peerUrl.removeSuffix("/")}/api/document/changed", json.writeValueAsString(mapOf("documentUrl" to documentUrl)))

    private fun post(url: String, body: String) {
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // Only the status is checked, and the body read as text is not used.
        if (response.statusCode() !in 200..299) throw IllegalStateException("$url answered ${response.statusCode()}")
    }
}
