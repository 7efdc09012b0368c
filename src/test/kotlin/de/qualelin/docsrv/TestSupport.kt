/*
 * Gives every test its own in-memory MongoDB, seeded by the application's setUp, plus helpers to
 * drive the kweb UI without a real browser. DbTest starts the server and binds DbContext before
 * each test and shuts the server down after it. storeDocument saves a generated PDF and its
 * Document, and page builds UI in a WebBrowser. The WebBrowser extensions then act as the client:
 * click and type feed event messages into receive, scripts drains the outbox for JavaScript,
 * answer replies to a script's callback, and eventually polls for work that finishes
 * asynchronously.
 */
package de.qualelin.docsrv

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.SESSION_COOKIE
import de.qualelin.docsrv.model.Sessions
import de.qualelin.lib.model.PrivatePublicKeyPair
import de.qualelin.lib.toSha1HexString
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Properties
import kweb.Element
import kweb.ElementCreator
import kweb.WebBrowser
import kweb.util.gson
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.litote.kmongo.KMongo
import org.litote.kmongo.findOne
import org.litote.kmongo.save

/** Each test gets a fresh database on the MongoDB stand-in, set up as the start does. */
abstract class DbTest {
    /**
     * A new server is created for each test, so no data carries over between tests.
     */
    private lateinit var server: MongoServer
    lateinit var db: DbContext
    /**
     * Looks up the first stored key pair on every access; the !! throws if setUp stored no key.
     */
    val key: PrivatePublicKeyPair get() = db.keys.findOne()!!

    @BeforeEach
    fun startDb() {
        // bind() picks a free port, and the client URL below is built from that port.
        server = MongoServer(MemoryBackend())
        val address = server.bind()
        db = DbContext(KMongo.createClient("mongodb://127.0.0.1:${address.port}").getDatabase("test"))
        // Sets the global context so code that reads DbContext.current reaches this test's
        // database and not an earlier test's.
        DbContext.current = db
        // The first user's name "admin" and password "secret" set here are what the login tests
        // check against.
        setUp(db, Settings(Properties().apply {
            putAll(mapOf("hostname" to "127.0.0.1:8080", "firstUser.name" to "admin", "firstUser.password" to "secret",
                "firstUser.firstName" to "Ada", "firstUser.lastName" to "Admin", "mail.smtp.host" to "127.0.0.1", "mail.smtp.port" to "3025", "mail.from" to "docserver@127.0.0.1"))
        }))
    }

    /**
     * shutdownNow drops the in-memory data, so the next test's setUp starts from an empty
     * database.
     */
    @AfterEach
    fun stopDb() = server.shutdownNow()

    /** A stored document with its PDF, created [minute] minutes after a fixed time. */
    fun storeDocument(name: String, minute: Long = 0, text: String = name, url: String? = null): Document {
        // The file id is the SHA-1 hex of the base64 text, so the id follows the PDF content.
        val pdf = pdf(text)
        val file = FileData(pdf.toSha1HexString(), "$name.pdf", pdf, "application/pdf").also { db.files.save(it) }
        // Tests refer to documents by this id, for example "doc-alpha" for storeDocument("alpha").
        val id = "doc-$name"
        // The minute offset orders documents by creation time: storeDocument("gamma", 3) is newer
        // than storeDocument("alpha", 1).
        return Document(id, url ?: "http://127.0.0.1:8080/d/$id", "$name.pdf", file._id, java.time.ZonedDateTime.parse("2026-01-01T10:00:00Z").plusMinutes(minute),
            text, db.currentConfig.defaultWorkflow).also { db.documents.save(it) }
    }

    /** A page built in a browser without a real page behind it; with [loggedIn] the first user is logged in. */
    fun page(loggedIn: Boolean = true, build: ElementCreator<*>.() -> Unit): WebBrowser {
        // The cookie value and the session id below are the same, so the page sees the first user
        // as logged in.
        val browser = WebBrowser(cookies = if (loggedIn) mapOf(SESSION_COOKIE to "test-session") else emptyMap())
        if (loggedIn) Sessions.start(browser, "test-session", db.users.findOne()!!)
        browser.batch { ElementCreator(browser.doc.body).build() }
        browser.rendered()
        return browser
    }
}

/** A one-page PDF with [text] and, optionally, text fields with these names. */
fun pdf(text: String, vararg fields: String): String = PDDocument().use { doc ->
    val page = PDPage(PDRectangle.A4).also { doc.addPage(it) }
    // Helvetica is one of the standard 14 fonts, so it needs no embedded font file.
    val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    // Empty text writes an empty content stream, which gives a page with no extractable text. The
    // offset 72, 760 is one inch from the left and near the top of an A4 page that is about 842
    // points high.
    PDPageContentStream(doc, page).use { if (text.isNotEmpty()) { it.beginText(); it.setFont(font, 12f); it.newLineAtOffset(72f, 760f); it.showText(text); it.endText() } }
    if (fields.isNotEmpty()) {
        // Registering Helv in the default resources is what lets the default appearance string
        // "/Helv 10 Tf 0 g" resolve to a font.
        val form = PDAcroForm(doc).also { doc.documentCatalog.acroForm = it }
        form.defaultResources = PDResources().apply { put(COSName.HELV, font) }
        form.defaultAppearance = "/Helv 10 Tf 0 g"
        fields.forEachIndexed { i, name ->
            val field = PDTextField(form).apply { partialName = name }
            form.fields.add(field)
            // Each field sits 40 points below the previous one: index 0 at y 650 and index 1 at
            // 610. The widget is linked to the page and added to its annotations so the field is
            // shown there.
            field.widgets[0].apply { rectangle = PDRectangle(72f, 650f - i * 40, 250f, 20f); this.page = page }.also { page.annotations.add(it) }
        }
    }
    val out = ByteArrayOutputStream()
    doc.save(out)
    // Returned as base64, the form FileData content and the upload answers use.
    Base64.getEncoder().encodeToString(out.toByteArray())
}

/**
 * Lists descendants in document order, so a nested element comes after its parent.
 */
fun WebBrowser.elements(): List<Element> = doc.body.descendants().toList()

/** The innermost element whose text is [text]. */
fun WebBrowser.byText(text: String): Element = elements().last { it.textContent == text }

/**
 * Sends the same "ev" message a browser click would send, addressed by element id.
 */
fun WebBrowser.click(element: Element) = receive(gson.toJson(mapOf("t" to "ev", "id" to element.id, "ev" to "click")))

/**
 * An "in" message sets the element's value as if the user had typed it.
 */
fun WebBrowser.type(element: Element, value: String) = receive(gson.toJson(mapOf("t" to "in", "id" to element.id, "v" to value)))

/** The scripts sent to the page so far. */
fun WebBrowser.scripts(): List<String> {
    // The list is kept in the browser's data map, so repeated calls return every script seen so
    // far, not only the new ones.
    @Suppress("UNCHECKED_CAST")
    val seen = data.getOrPut("test.scripts") { mutableListOf<String>() } as MutableList<String>
    while (true) {
        // tryReceive does not block. The loop ends as soon as the outbox is empty, and it drops
        // messages whose op is not "js".
        val message = outbox.tryReceive().getOrNull() ?: break
        val op = gson.fromJson(message, Map::class.java)
        if (op["o"] == "js") seen += op["v"] as String
    }
    return seen
}

/** Answers the last callbackWs(...) request of a script that contains [marker] with [value]. */
fun WebBrowser.answer(marker: String, value: Any?) {
    val script = scripts().last { it.contains(marker) }
    // Takes the first callbackWs id in that script; the id may be negative.
    val id = Regex("callbackWs\\((-?\\d+)").find(script)!!.groupValues[1]
    // A "cb" message carrying the JSON-encoded value resolves the pending callback.
    receive("""{"t":"cb","id":$id,"v":${gson.toJson(value)}}""")
}

/** Waits up to 10 s for [condition]. */
fun eventually(condition: () -> Boolean) {
    // Checks every 50 ms and throws IllegalStateException once 10 s have passed without success.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(50)
    }
}
