/*
 * Renders the document list and its preview in a headless browser and checks ordering, debounced
 * full-text search, row selection and the signature-colour states. It also checks how a stored
 * last-signed id is picked up. Another test runs background signature-validation warm-up rounds
 * that share a generation counter and reads the results from SignatureValidationCache.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.DbTest
import de.qualelin.docsrv.answer
import de.qualelin.docsrv.byText
import de.qualelin.docsrv.click
import de.qualelin.docsrv.elements
import de.qualelin.docsrv.eventually
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.scripts
import de.qualelin.docsrv.type
import kotlin.jvm.internal.Ref
import kweb.ElementCreator
import kweb.WebBrowser
import kweb.state.KVar
import kweb.tr
import kweb.new
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.save

class DocumentListTest : DbTest() {
    /**
     * The preview's file name is recognised by its word-break style; last picks the innermost such
     * element.
     */
    private fun WebBrowser.shownName() = elements().last { it.attributes["style"]?.contains("word-break") == true }.textContent
    /**
     * Counts coloured spans. The expected counts show each listed document gives two of them.
     */
    private fun WebBrowser.rows() = elements().filter { it.tag == "span" && it.attributes["style"]?.startsWith("color") == true }.map { it.textContent }

    @Test
    fun `the list shows the newest first, searches after the debounce and previews a clicked row`() {
        storeDocument("alpha", 1, "Rechnung Zebra")
        storeDocument("beta", 2, "Vertrag")
        storeDocument("gamma", 3, "Lieferschein")
        val browser = page { HandleDocumentPreviewList(this) }
        assertEquals("gamma.pdf", browser.shownName())
        assertEquals(listOf("gamma.pdf", "beta.pdf", "alpha.pdf"), browser.rows().take(3))
        // Three documents times two spans per document.
        assertEquals(6, browser.rows().size)

        val search = browser.elements().first { it.attributes["placeholder"] == "Suchen …" }
        browser.type(search, "zebra")
        // Right after typing, the list is still unchanged, because the search runs only after the
        // debounce.
        assertEquals(6, browser.rows().size)
        // Lower-case "zebra" finds "Rechnung Zebra" in the full text, so search ignores case. One
        // match gives two spans.
        eventually { browser.rows() == listOf("alpha.pdf", "alpha.pdf") }
        assertEquals("alpha.pdf", browser.shownName())

        browser.type(search, "")
        eventually { browser.rows().size == 6 }
        // Picks the last td whose text starts with beta.pdf, which is the row itself and not a
        // wrapping element.
        browser.click(browser.elements().last { it.tag == "td" && it.textContent.startsWith("beta.pdf") })
        assertEquals("beta.pdf", browser.shownName())
        assertTrue(browser.elements().any { it.tag == "img" })
    }

    @Test
    fun `after a signing reload the stored document id selects that document once`() {
        val docs = listOf(storeDocument("alpha", 1), storeDocument("beta", 2))
        // A known stored id selects its document and clears the storage key. Null or an unknown id
        // keeps the preselected docs[1] and leaves storage alone.
        for ((raw, expected) in listOf("doc-alpha" to "doc-alpha", null to "doc-beta", "doc-unknown" to "doc-beta")) {
            val selected = KVar<Document?>(docs[1])
            val browser = page { HandleDocumentPreviewList.selectLastSignedDocIfPresent(this, selected, docs) }
            // Answers the script that reads lastSignedDocId with raw, the value as if read in the
            // browser.
            browser.answer("lastSignedDocId", raw)
            assertEquals(expected, selected.value?._id, raw)
            assertEquals(expected == "doc-alpha", browser.scripts().any { it.contains("removeItem('lastSignedDocId')") })
        }
    }

    @Test
    fun `a newer warm-up round stops the older one at its next batch`() {
        val signed = (0 until 25).map { i ->
            storeDocument("d$i", i.toLong()).let { doc -> doc.copy(signatures = listOf(doc.makeSignature(key, "Pruefer", listOf(WorkflowInputResult("Bemerkung", "ok")), "Ada"))) }
                .also { db.documents.save(it) }
        }
        val creator = ElementCreator(WebBrowser().doc.body)
        val generation = Ref.IntRef()
        // The first round runs on generation. The second round, with an empty list, takes a newer
        // generation on the same counter, so the first round stops at its next batch. The third
        // round uses its own counter, so it is not stopped and validates d22 to d24.
        HandleDocumentPreviewList.scheduleValidationWarmup(generation, creator, signed.take(22))
        HandleDocumentPreviewList.scheduleValidationWarmup(generation, creator, emptyList())
        HandleDocumentPreviewList.scheduleValidationWarmup(Ref.IntRef(), creator, signed.drop(22))
        eventually { SignatureValidationCache.get("doc-d24").value == true && SignatureValidationCache.get("doc-d0").value == true }
        // Gives a stopped round time to go on if it wrongly had not stopped. d0 was validated in
        // the first batch, but d21 must still be unknown.
        Thread.sleep(600)
        assertNull(SignatureValidationCache.get("doc-d21").value)
    }

    @Test
    fun `a row is neutral without signatures, green when valid, red when invalid and grey while pending`() {
        val doc = storeDocument("alpha")
        val signedDoc = doc.copy(signatures = listOf(doc.makeSignature(key, "Pruefer", null, "Ada")))
        // No signatures gives inherit, valid gives green, invalid gives red, and a validity still
        // unknown (null) gives grey.
        for ((document, valid, color) in listOf(
            Triple(doc, true, "inherit"), Triple(signedDoc, true, "green"), Triple(signedDoc, false, "red"), Triple(signedDoc, null, "#999"),
        )) {
            // Renders a single DocumentRow inside a tr, with the validity fixed by the given KVar.
            val browser = page { kweb.ElementCreator(this.parent).tr().new(receiver = DocumentRow({}, document, KVar(valid))) }
            assertTrue(browser.byText("alpha.pdf").attributes["style"]!!.contains(color), color)
        }
    }
}
