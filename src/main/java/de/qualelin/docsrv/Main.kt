/*
 * Starts the server: it reads the settings file, connects to MongoDB, stores the settings in the
 * database's config and then serves the Kweb pages through Ktor. main has to set DbContext.current
 * before setUp and routing run, because pages and services reach the database through it. setUp
 * also seeds an empty database with a first user and a signing key pair.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.DesignConfig
import de.qualelin.docsrv.model.OutboundMailConfig
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.ui.auth.loginPage
import de.qualelin.docsrv.ui.document.HandleDocumentPreviewList
import de.qualelin.docsrv.ui.document.documentPage
import de.qualelin.docsrv.ui.forms.documentAddForm
import de.qualelin.docsrv.ui.forms.system.mailSettingsEditForm
import de.qualelin.docsrv.ui.forms.system.oauth2CallbackRoute
import de.qualelin.docsrv.ui.navigateTo
import de.qualelin.lib.model.PrivatePublicKeyPair
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticFiles
import io.ktor.server.http.content.staticResources
import io.ktor.server.routing.routing
import java.io.File
import java.util.Base64
import java.util.Properties
import ktor.swagger.SwaggerSupport
import kweb.BodyElement
import kweb.ElementCreator
import kweb.Kweb
import kweb.util.gson
import org.litote.kmongo.KMongo
import org.litote.kmongo.countDocuments
import org.litote.kmongo.save

/** The settings file: where to listen, the database, this instance's hostname, the first user, outbound mail. */
class Settings(private val properties: Properties) {
    /**
     * A property that is absent or only whitespace reads as null, so a blank entry counts as unset
     * and require fails on it.
     */
    operator fun get(key: String): String? = properties.getProperty(key)?.takeIf { it.isNotBlank() }
    fun require(key: String): String = get(key) ?: error("Setting '$key' is missing")

    companion object {
        // Kotlin's File.reader reads UTF-8 by default; a missing file throws here, before the
        // database is touched.
        fun load(path: String) = Settings(Properties().apply { File(path).reader().use { load(it) } })
    }
}

fun main(args: Array<String>) {
    // With no argument, docserver.properties in the working directory is used.
    val settings = Settings.load(args.firstOrNull() ?: "docserver.properties")
    val db = DbContext(KMongo.createClient(settings.require("mongo.url")).getDatabase(settings.require("mongo.database")))
    DbContext.current = db
    setUp(db, settings)
    // The server listens only on the loopback interface; a port that does not parse as an integer
    // makes toInt throw.
    embeddedServer(CIO, host = "127.0.0.1", port = settings.require("port").toInt()) {
        docServer(settings["npm.modules"] ?: "node_modules")
    }.start(wait = true)
}

/** Writes the settings into the stored config; a new database gets the first user and a signing key. */
fun setUp(db: DbContext, settings: Settings) {
    val hostname = settings.require("hostname")
    // The default workflow always comes from the bundled workflow.json, and the !! makes a missing
    // resource fail at start.
    val workflow = gson.fromJson(DbContext::class.java.getResource("/workflow.json")!!.readText(), Workflow::class.java)
    // Outbound mail is configured only when an SMTP host is set; then the port defaults to 25 and
    // mail.from becomes required.
    val outboundMail = settings["mail.smtp.host"]?.let {
        OutboundMailConfig(it, settings["mail.smtp.port"]?.toInt() ?: 25, settings["mail.smtp.user"], settings["mail.smtp.password"], settings.require("mail.from"))
    }
    // The background is stored as Base64 of the file's bytes, not as a path, so the file is read
    // once per start.
    val background = settings["design.signatureBackground"]?.let { Base64.getEncoder().encodeToString(File(it).readBytes()) }
    // Copying the stored config keeps fields the settings do not cover, such as inbound mail,
    // while design is replaced on every start, so dropping the setting clears the background.
    db.saveConfig(db.currentConfig.copy(hostname = hostname, outboundMail = outboundMail, design = DesignConfig(background), defaultWorkflow = workflow))
    // The first user is created only while the users collection is empty, so later edits to the
    // firstUser settings change nothing.
    if (db.users.countDocuments() == 0L) {
        db.users.save(
            User(
                username = settings.require("firstUser.name"),
                passwordHash = hashPassword(settings.require("firstUser.password")),
                firstName = settings["firstUser.firstName"],
                lastName = settings["firstUser.lastName"],
            )
        )
    }
    // A key pair is generated only when none is stored, so its name keeps the hostname of the
    // first start.
    if (db.keys.countDocuments() == 0L) db.keys.save(PrivatePublicKeyPair.generate("$hostname-key", "DocServer $hostname", hostname))
}

fun Application.docServer(npmModules: String) {
    install(SwaggerSupport, KwebFeatureSwaggerConfig)
    // The head snippet loads styles and scripts from the /npm route below, so npmModules must
    // point at a directory that holds these packages.
    val kweb = Kweb(
        """<link rel="stylesheet" href="/npm/fomantic-ui-css/semantic.min.css">
<script src="/npm/html5-qrcode/html5-qrcode.min.js"></script>
<script src="/npm/signature_pad/dist/signature_pad.umd.min.js"></script>"""
    )
    kweb.install(this)
    routing {
        staticResources("/ressources", "ressources")
        staticFiles("/npm", File(npmModules))
        oauth2CallbackRoute()
        // The login and document routes are not wrapped in loggedIn; the other pages are.
        kweb.page(this, "/login") { loginPage() }
        kweb.page(this, "/d/{id}") { documentPage() }
        kweb.page(this, "/") { loggedIn { HandleDocumentPreviewList(this) } }
        kweb.page(this, "/add") { loggedIn { documentAddForm() } }
        kweb.page(this, "/settings/mail") { loggedIn { mailSettingsEditForm() } }
    }
}

/** Builds the page for a logged-in user; sends anyone else to the login page. */
private fun ElementCreator<BodyElement>.loggedIn(page: ElementCreator<BodyElement>.() -> Unit) {
    // An unauthenticated browser is redirected and the page body is never built.
    if (browser.authenticatedUser == null) browser.navigateTo("/login") else page()
}
