/*
 * Signs documents through saveSignedDocument and signDocumentAndNotify while an SMTP server and a
 * partner HTTP server run on free local ports. The tests check receipt mails per address and
 * language, the push of a signature back to another instance, and change notices to ledger peers.
 * Before each test, the outbound mail settings are pointed at the SMTP server; after it, both
 * servers are stopped.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.DbTest
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.OutboundMailConfig
import de.qualelin.docsrv.model.ReceiptMailSubscription
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowActionPermissions
import de.qualelin.docsrv.model.WorkflowInputResult
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kweb.ElementCreator
import kweb.WebBrowser
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.litote.kmongo.findOneById
import standins.Received
import standins.startPartner
import standins.startSmtp

class NotifyAfterSigningTest : DbTest() {
    private val received = CopyOnWriteArrayList<Received>()
    /**
     * Opening and closing a ServerSocket on port 0 finds a free port for the partner server to
     * bind.
     */
    private val partnerPort = ServerSocket(0).use { it.localPort }
    private val partnerUrl = "http://127.0.0.1:$partnerPort"
    private val smtpPort = ServerSocket(0).use { it.localPort }
    /**
     * Both servers start while the test instance is being constructed, so each test instance gets
     * its own pair.
     */
    private val smtp = startSmtp(smtpPort)
    private val partner = startPartner(partnerPort, received)
    /**
     * A German Accept-Language, so new receipt subscriptions from this creator are stored as "de".
     */
    private val creator = ElementCreator(WebBrowser(headers = mapOf("Accept-Language" to "de-DE,de;q=0.9")).doc.body)
    private val mailField = "Empfangsbestätigung an"

    @BeforeEach
    fun mailThroughStandIn() = db.saveConfig(db.currentConfig.copy(outboundMail = OutboundMailConfig("127.0.0.1", smtpPort, from = "docserver@127.0.0.1"))).let { }

    @AfterEach
    fun stopStandIns() {
        smtp.stop()
        partner.stop()
    }

    private fun sign(doc: Document, role: String, vararg inputs: WorkflowInputResult) =
        runBlocking { saveSignedDocument(doc, doc.makeSignature(key, role, inputs.toList(), "Ada"), creator, true, { _, _ -> }, false) }

    @Test
    fun `each distinct receipt address gets one mail in its stored language`() {
        val doc = storeDocument("alpha")
        // The earlier signature and its "en" subscription stand for an address that already
        // subscribed in English.
        val earlier = doc.makeSignature(key, "Pruefer", listOf(WorkflowInputResult(mailField, "b@x.de")), "Ada")
        doc.signatures = listOf(earlier)
        doc.receiptMailSubscriptions = listOf(ReceiptMailSubscription("b@x.de", "en"))
        val png = java.io.ByteArrayOutputStream().also { ImageIO.write(java.awt.image.BufferedImage(20, 10, 2), "png", it) }.toByteArray()
        runBlocking {
            // The new signature enters its address with surrounding spaces.
            signDocumentAndNotify(creator, doc, db.files.findOneById(doc.attachmentId!!)!!, null, FileData(base64Content = Base64.getEncoder().encodeToString(png)),
                ImagePositionOnCanvas(10f, 10f, 50f, 20f), doc.makeSignature(key, "Pruefer", listOf(WorkflowInputResult(mailField, " A@x.de ")), "Ada"), true, { _, _ -> }, false)
        }
        val mails = smtp.receivedMessages.associate { it.allRecipients.single().toString() to it.subject }
        // Each address gets one mail. The padded address is trimmed but keeps its case and gets
        // the German subject; the older address keeps its English one.
        assertEquals(mapOf("A@x.de" to "Dokument wurde signiert", "b@x.de" to "Document was signed"), mails)
        // Compared in lower case: the new address is stored with "de", and the earlier
        // subscription still has "en".
        assertEquals(setOf("a@x.de" to "de", "b@x.de" to "en"), db.documents.findOneById(doc._id!!)!!.receiptMailSubscriptions!!.map { it.mail.lowercase() to it.language }.toSet())
        // The document belongs to this instance, so nothing is pushed to the partner.
        assertTrue(received.isEmpty())
    }

    @Test
    fun `a document without URL still mails its receipt and calls back`() {
        // Only the in-memory Document loses its URL; the stored copy keeps it.
        val doc = storeDocument("nourl").apply { url = null }
        var calledBack = false
        runBlocking { saveSignedDocument(doc, doc.makeSignature(key, "Pruefer", listOf(WorkflowInputResult(mailField, "a@x.de")), "Ada"), creator, true, { _, _ -> calledBack = true }, false) }
        assertTrue(calledBack)
        assertEquals(listOf("a@x.de"), smtp.receivedMessages.map { it.allRecipients.single().toString() })
    }

    @Test
    fun `a signature of another instance's document is pushed back to that instance`() {
        val doc = storeDocument("foreign", url = "$partnerUrl/d/remote-1")
        sign(doc, "Pruefer", WorkflowInputResult("Bemerkung", "ok"))
        val push = received.single()
        // The push goes to the document path on the partner host with "/signature" appended.
        assertEquals("/d/remote-1/signature", push.path)
        assertTrue(push.body.contains("\"Bemerkung\"") && push.body.contains(doc.attachmentId!!))
    }

    @Test
    fun `ledger peers of other roles hear of the change, the document's own host does not`() {
        val doc = storeDocument("ledger")
        // The peer list has the partner and the document's own host, but only the partner may be
        // told.
        val peers = WorkflowActionPermissions(listOf(partnerUrl, "http://127.0.0.1:8080"))
        doc.workflow = doc.workflow!!.copy(actions = doc.workflow!!.actions!! + WorkflowAction("Buchhaltung", ledgerContext = true, permissions = peers))
        sign(doc, "Pruefer")
        assertEquals(listOf("/api/document/changed"), received.map { it.path })
        assertTrue(received.single().body.contains(doc.url!!))
        received.clear()
        // Signing in the ledger role itself sends no change notice.
        sign(doc, "Buchhaltung")
        assertTrue(received.isEmpty())
    }
}
