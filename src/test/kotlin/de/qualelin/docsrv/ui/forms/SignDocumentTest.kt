/*
 * Drives the signing modal for logged-in and anonymous users and checks the signatures it saves
 * and the footer hint for open required fields. It also checks the receipt-address check, the step
 * functions nextState and prevState, and that signature validation fails when a signature is
 * changed, reordered or tied to another URL.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.DbTest
import de.qualelin.docsrv.byText
import de.qualelin.docsrv.click
import de.qualelin.docsrv.elements
import de.qualelin.docsrv.eventually
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.type
import de.qualelin.docsrv.ui.modals.nextState
import de.qualelin.docsrv.ui.modals.prevState
import de.qualelin.docsrv.ui.modals.signDocumentModal
import kweb.ElementCreator
import kweb.WebBrowser
import kweb.state.KVar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.findOneById

class SignDocumentTest : DbTest() {
    private fun WebBrowser.selects() = elements().filter { it.tag == "select" }
    /**
     * The hint is the last red pointing label; null means no hint is shown.
     */
    private fun WebBrowser.footerHint() = elements().lastOrNull { it.attributes["class"] == "ui pointing prompt red label" }?.textContent

    /**
     * reloadAfterSign is false, so the test page is not sent to another address after saving.
     */
    private fun openModal(doc: Document, loggedIn: Boolean = true): WebBrowser = page(loggedIn) { signDocumentModal(doc, reloadAfterSign = false).open() }

    /**
     * The first select takes the key and the second the role; null leaves that select untouched.
     */
    private fun WebBrowser.choose(keyId: String?, role: String?) {
        keyId?.let { type(selects()[0], it) }
        role?.let { type(selects()[1], it) }
    }

    @Test
    fun `a key, a role and a text input make a valid signature of the logged-in user`() {
        val doc = storeDocument("alpha")
        val browser = openModal(doc)
        browser.choose(key.id, "Pruefer")
        browser.type(browser.elements().first { it.tag == "input" && it.attributes["type"] == "text" }, "Alles gut")
        browser.click(browser.byText("Übernehmen"))
        eventually { db.documents.findOneById(doc._id!!)!!.signatures?.size == 1 }
        val saved = db.documents.findOneById(doc._id!!)!!
        val signature = saved.signatures!!.single()
        // The signing user is the logged-in user's first and last name.
        assertEquals("Ada Admin", signature.data!!.signingUser)
        assertEquals("Pruefer", signature.role)
        assertEquals("Alles gut", signature.inputs!!.first { it.name == "Bemerkung" }.value)
        assertTrue(saved.toEmbeddedDocument(db).validateSignatures())
    }

    @Test
    fun `missing key, role or anonymous name show the footer hint with their count`() {
        val doc = storeDocument("alpha")
        val browser = openModal(doc)
        browser.click(browser.byText("Übernehmen"))
        // With nothing chosen, the key and role are both open, so the count is 2.
        assertEquals("Bitte Pflichtfelder prüfen (2 offen).", browser.footerHint())
        browser.choose(key.id, null)
        browser.click(browser.byText("Übernehmen"))
        assertEquals("Bitte Pflichtfelder prüfen (1 offen).", browser.footerHint())

        val anonymous = openModal(doc, loggedIn = false)
        anonymous.choose(key.id, "Unterzeichner")
        anonymous.click(anonymous.byText("Weiter"))
        // Without a login, the name is required too; the key and role are set, so only the name is
        // open.
        assertEquals("Bitte Pflichtfelder prüfen (1 offen).", anonymous.footerHint())
        anonymous.type(anonymous.elements().first { it.attributes["placeholder"] == "Ihr Name" }, "Max")
        anonymous.click(anonymous.byText("Weiter"))
        assertNull(anonymous.footerHint())
        assertTrue(anonymous.elements().any { it.textContent == "Positionieren Sie die Unterschrift an der gewünschten Position" })
        // Going forward only reaches the placement step; nothing is saved yet.
        assertEquals(0, db.documents.findOneById(doc._id!!)!!.signatures.orEmpty().size)

        // A role without a sign pad asks for the name too, and signs with it.
        val reviewer = openModal(doc, loggedIn = false)
        reviewer.choose(key.id, "Pruefer")
        // This role shows "Übernehmen" and no "Weiter", so it is signed without a sign pad.
        reviewer.click(reviewer.byText("Übernehmen"))
        assertEquals("Bitte Pflichtfelder prüfen (1 offen).", reviewer.footerHint())
        reviewer.type(reviewer.elements().single { it.attributes["placeholder"] == "Ihr Name" }, "Max")
        reviewer.click(reviewer.byText("Übernehmen"))
        eventually { db.documents.findOneById(doc._id!!)!!.signatures?.size == 1 }
        // A signer who is not logged in is recorded with the fixed prefix "ohne Login / " before
        // the typed name.
        assertEquals("ohne Login / Max", db.documents.findOneById(doc._id!!)!!.signatures!!.single().data!!.signingUser)
    }

    @Test
    fun `a receipt mail address must look like one, and may be left empty`() {
        val creator = ElementCreator(WebBrowser().doc.body)
        // Null and empty pass; the text must have an at sign, no spaces and a dot in the domain
        // part.
        for ((value, valid) in listOf(null to true, "" to true, "a@b.de" to true, "foo" to false, "a@b" to false, "a b@c.de" to false)) {
            // Calling the message builder returns null when the address is accepted.
            val message = EmailErrorMessage(KVar(WorkflowInputResult("mail", value)), creator)()
            assertEquals(valid, message == null, value)
        }
    }

    @Test
    fun `the steps go forward to placing the signature and back to the first step`() {
        // From any step, forward ends at INSERT_SIGN and back ends at GENERAL_DATA; neither goes
        // past its end.
        assertEquals(DocumentSignState.INSERT_SIGN, nextState(DocumentSignState.GENERAL_DATA))
        assertEquals(DocumentSignState.INSERT_SIGN, nextState(DocumentSignState.SIGN))
        assertEquals(DocumentSignState.INSERT_SIGN, nextState(DocumentSignState.INSERT_SIGN))
        assertEquals(DocumentSignState.GENERAL_DATA, prevState(DocumentSignState.INSERT_SIGN))
        assertEquals(DocumentSignState.GENERAL_DATA, prevState(DocumentSignState.GENERAL_DATA))
    }

    @Test
    fun `an altered or reordered signature no longer validates`() {
        val doc = storeDocument("alpha")
        val first = doc.makeSignature(key, "Pruefer", listOf(WorkflowInputResult("Bemerkung", "ok")), "Ada")
        // The second signature is made on a copy that already holds the first, so it signs over
        // that earlier signature.
        val twice = doc.copy(signatures = listOf(first)).let { it.copy(signatures = listOf(first, it.makeSignature(key, "Unterzeichner", null, "Bob"))) }
        assertTrue(twice.toEmbeddedDocument(db).validateSignatures())
        // Changing an earlier input, reversing the order or changing the URL each make validation
        // fail.
        val altered = twice.copy(signatures = listOf(first.copy(inputs = listOf(WorkflowInputResult("Bemerkung", "nicht ok"))), twice.signatures!![1]))
        assertFalse(altered.toEmbeddedDocument(db).validateSignatures())
        assertFalse(twice.copy(signatures = twice.signatures!!.reversed()).toEmbeddedDocument(db).validateSignatures())
        assertFalse(twice.copy(url = "http://elsewhere/d/x").toEmbeddedDocument(db).validateSignatures())
    }
}
