// STAND-INS for the servers DocServer talks to, which can't be had here; all bind to 127.0.0.1:
// - MongoDB: mongo-java-server with its in-memory backend (data is lost when it stops),
// - SMTP: GreenMail; GET /mails on the partner stand-in lists what it received,
// - the OAuth2 provider (a sign-in service, not rebuilt): an authorize page that sends the browser
//   back with a code, and a token endpoint that trades a code it issued for made-up tokens,
// - the owning / peer DocServer instance: stores the signatures pushed to it and the change notices,
//   and lists them on GET /.
// Start: mvn -q compile exec:exec@standins (ports MongoDB 27017, SMTP 3025, OAuth2 9091, partner 9090;
// other ports, in that order, as arguments to standins.StandInsKt)
package standins

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kweb.util.gson

const val HOST = "127.0.0.1"

fun startMongo(port: Int): MongoServer = MongoServer(MemoryBackend()).apply { bind(HOST, port) }

fun startSmtp(port: Int): GreenMail = GreenMail(ServerSetup(port, HOST, ServerSetup.PROTOCOL_SMTP)).apply { start() }

/** What the partner instance received: the path it was posted to and the body. */
data class Received(val path: String, val body: String)

/** The partner DocServer: POST /d/{id}/signature and POST /api/document/changed are stored. */
fun startPartner(port: Int, received: MutableList<Received> = CopyOnWriteArrayList(), smtp: GreenMail? = null): EmbeddedServer<*, *> =
    embeddedServer(CIO, host = HOST, port = port) {
        routing {
            post("/d/{id}/signature") {
                received += Received(call.request.local.uri, call.receiveText())
                call.respondText("{}", ContentType.Application.Json)
            }
            post("/api/document/changed") {
                received += Received(call.request.local.uri, call.receiveText())
                call.respondText("{}", ContentType.Application.Json)
            }
            get("/") { call.respondText(gson.toJson(received), ContentType.Application.Json) }
            get("/mails") {
                val mails = smtp?.receivedMessages.orEmpty().map { mapOf("to" to it.allRecipients.joinToString(), "subject" to it.subject, "text" to it.content.toString()) }
                call.respondText(gson.toJson(mails), ContentType.Application.Json)
            }
        }
    }.start()

/** The OAuth2 provider: GET /authorize asks to allow and sends back a code; POST /token trades it for tokens. */
fun startOAuth2Provider(port: Int): EmbeddedServer<*, *> {
    val codes = ConcurrentHashMap<String, String>()
    return embeddedServer(CIO, host = HOST, port = port) {
        routing {
            get("/authorize") {
                val p = call.request.queryParameters
                val code = UUID.randomUUID().toString()
                codes[code] = p["client_id"] ?: ""
                // The state is always appended, as an empty value when the request had none,
                // whereas RFC 6749 returns state only when the client sent one.
                val back = "${p["redirect_uri"]}?code=$code&state=${java.net.URLEncoder.encode(p["state"] ?: "", Charsets.UTF_8)}"
                call.respondText(
                    "<html><body><h3>OAuth2 stand-in</h3><p>${p["client_id"]} asks for: ${p["scope"]}</p><a id=\"allow\" href=\"$back\">Allow</a></body></html>",
                    ContentType.Text.Html,
                )
            }
            post("/token") {
                val form = call.receiveParameters()
                // Any non-empty secret passes, and grant_type and redirect_uri are never read,
                // unlike an RFC 6749 token endpoint, which authenticates the client and checks
                // both; removing the code makes each code usable once.
                if (codes.remove(form["code"]) != form["client_id"] || form["client_secret"].isNullOrEmpty()) {
                    call.respondText("{\"error\":\"invalid_grant\"}", ContentType.Application.Json, HttpStatusCode.BadRequest)
                } else {
                    val tokens = mapOf("access_token" to UUID.randomUUID().toString(), "refresh_token" to UUID.randomUUID().toString(), "expires_in" to 3600, "token_type" to "Bearer")
                    call.respondText(gson.toJson(tokens), ContentType.Application.Json)
                }
            }
        }
    }.start()
}

fun main(args: Array<String>) {
    val ports = args.map { it.toInt() } + listOf(27017, 3025, 9091, 9090).drop(args.size)
    startMongo(ports[0])
    val smtp = startSmtp(ports[1])
    startOAuth2Provider(ports[2])
    startPartner(ports[3], smtp = smtp)
    println("Stand-ins on $HOST: MongoDB ${ports[0]}, SMTP ${ports[1]}, OAuth2 provider ${ports[2]}, partner DocServer ${ports[3]} (GET /mails lists received mail)")
    Thread.currentThread().join()
}
