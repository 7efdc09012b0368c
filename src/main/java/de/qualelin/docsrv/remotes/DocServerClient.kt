package de.qualelin.docsrv.remotes

import de.qualelin.docsrv.model.EmbeddedSignature
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kweb.util.gson

/** Talks to other DocServer instances over HTTP; a failed call throws. */
object DocServerClient {
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /** Sends a signature made here to the instance that owns the document at [documentUrl]. */
    fun pushSignature(documentUrl: String, signature: EmbeddedSignature) = post("$documentUrl/signature", gson.toJson(signature))

    /** Tells the instance at [peerUrl] that the document at [documentUrl] changed. */
    fun notifyDocumentDidChange(peerUrl: String, documentUrl: String) =
        post("${peerUrl.removeSuffix("/")}/api/document/changed", gson.toJson(mapOf("documentUrl" to documentUrl)))

    private fun post(url: String, json: String) {
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) throw IllegalStateException("$url answered ${response.statusCode()}")
    }
}
