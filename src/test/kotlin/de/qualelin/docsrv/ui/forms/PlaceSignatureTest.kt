/*
 * Places a drawn signature image on PDF pages and checks where PDFBox draws it. imagePlacements
 * replays the first page and records the transformation matrix of every image drawn. The first
 * test goes through the signing modal from key and role to pad drawing and position, then checks
 * the new attachment, the footer text and signature validation. The second test calls
 * insertSignatureIntoPDF directly on a Letter page and checks a signature without a role.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.DbTest
import de.qualelin.docsrv.answer
import de.qualelin.docsrv.asDataUrlImage
import de.qualelin.docsrv.byText
import de.qualelin.docsrv.click
import de.qualelin.docsrv.elements
import de.qualelin.docsrv.eventually
import de.qualelin.docsrv.insertSignatureIntoPDF
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.scripts
import de.qualelin.docsrv.type
import de.qualelin.docsrv.ui.modals.signDocumentModal
import java.awt.geom.Point2D
import java.awt.image.BufferedImage
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kweb.ElementCreator
import kweb.WebBrowser
import org.apache.pdfbox.Loader
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImage
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.util.Matrix
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.findOneById

class PlaceSignatureTest : DbTest() {
    /**
     * A transparent 200 by 50 image with one blue line, encoded as a data URL.
     */
    private val drawing: String = BufferedImage(200, 50, BufferedImage.TYPE_INT_ARGB).apply {
        createGraphics().apply { color = java.awt.Color.BLUE; drawLine(10, 25, 190, 25) }
    }.asDataUrlImage()

    /** Where the first page draws its images: the transformation matrix of each. */
    private fun imagePlacements(base64Pdf: String): List<Matrix> = Loader.loadPDF(Base64.getDecoder().decode(base64Pdf)).use { pdf ->
        val found = mutableListOf<Matrix>()
        // Only drawImage records anything. For an image, the current matrix maps the unit square,
        // so its translation is the lower-left corner and its scale is the drawn size.
        object : PDFGraphicsStreamEngine(pdf.getPage(0)) {
            override fun drawImage(pdImage: PDImage) { found += graphicsState.currentTransformationMatrix.clone() }
            override fun appendRectangle(p0: Point2D, p1: Point2D, p2: Point2D, p3: Point2D) {}
            override fun clip(windingRule: Int) {}
            override fun moveTo(x: Float, y: Float) {}
            override fun lineTo(x: Float, y: Float) {}
            override fun curveTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {}
            override fun getCurrentPoint(): Point2D = Point2D.Float()
            override fun closePath() {}
            override fun endPath() {}
            override fun strokePath() {}
            override fun fillPath(windingRule: Int) {}
            override fun fillAndStrokePath(windingRule: Int) {}
            override fun shadingFill(shadingName: COSName?) {}
        }.processPage(pdf.getPage(0))
        found
    }

    private fun text(base64Pdf: String) = Loader.loadPDF(Base64.getDecoder().decode(base64Pdf)).use { PDFTextStripper().getText(it) }

    @Test
    fun `a drawn signature placed on the page is stamped there, with its footer, into a new file`() {
        val doc = storeDocument("alpha")
        val browser = page { signDocumentModal(doc, reloadAfterSign = false).open() }
        browser.type(browser.elements().first { it.tag == "select" }, key.id)
        browser.type(browser.elements().filter { it.tag == "select" }[1], "Unterzeichner")
        // Waits for the sign-pad script before answering its stroke callback.
        eventually { browser.scripts().any { it.contains("endStroke") } }
        browser.answer("endStroke", null)
        // Answers the pad's export with the drawn image.
        browser.answer("toDataURL", mapOf("fileName" to "signature.png", "base64Content" to drawing))
        browser.click(browser.byText("Weiter"))
        eventually { browser.elements().any { it.tag == "canvas" && it.attributes["width"] == "594" } }
        browser.click(browser.byText("Übernehmen"))
        // Answered as fractions of the page: x and y from the top-left corner, with a size of 0.2
        // by 0.1.
        browser.answer("getQrCodePosition", mapOf("x" to 0.5, "y" to 0.25, "sizeX" to 0.2, "sizeY" to 0.1))

        eventually { db.documents.findOneById(doc._id!!)!!.signatures?.size == 1 }
        val saved = db.documents.findOneById(doc._id!!)!!
        // Signing writes a new file and keeps the old one, so the earlier version can still be
        // loaded.
        assertNotEquals(doc.attachmentId, saved.attachmentId)
        assertNotNull(db.files.findOneById(doc.attachmentId!!))
        val signedFile = db.files.findOneById(saved.attachmentId!!)!!
        assertEquals("alpha.pdf" to "application/pdf", signedFile.name to signedFile.contentType)
        val signedPdf = signedFile.base64Content!!
        val placed = imagePlacements(signedPdf).single()
        val a4 = PDRectangle.A4
        // On A4 (595.28 by 841.89 points): x is 0.5 × 595.28 = 297.64, and the width is 0.2 ×
        // 595.28 = 119.06.
        assertEquals(0.5f * a4.width, placed.translateX, 0.01f)
        assertEquals(0.2f * a4.width, placed.scaleX, 0.01f)
        // The PDF origin is at the bottom, so y becomes 841.89 × (1 − 0.25 − 0.1) = 547.23, with a
        // height of 84.19.
        assertEquals(a4.height * (1 - 0.25f - 0.1f), placed.translateY, 0.01f)
        assertEquals(0.1f * a4.height, placed.scaleY, 0.01f)
        // The footer is the role, three spaces, then the signing time to the minute.
        assertTrue(Regex("Unterzeichner {3}\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d").containsMatchIn(text(signedPdf)))
        assertTrue(saved.toEmbeddedDocument(db).validateSignatures())
    }

    @Test
    fun `page units are scaled to the real page, and a signature without a role has only the time as footer`() {
        val letter = PDDocument().use { pdf ->
            pdf.addPage(PDPage(PDRectangle.LETTER))
            Base64.getEncoder().encodeToString(java.io.ByteArrayOutputStream().also { pdf.save(it) }.toByteArray())
        }
        // Keeps only the base64 part after the data-URL comma.
        val signature = drawing.substringAfter(",")
        // Traced from the asserts, the input is read against a page of 594 by 840 units and scaled
        // to Letter (612 by 792): x 297 becomes 306, and width 59.4 becomes 61.2.
        val placed = imagePlacements(insertSignatureIntoPDF(letter, signature, 297f, 420f, 59.4f, 84f, "x")).single()
        assertEquals(306f, placed.translateX, 0.01f)
        assertEquals(61.2f, placed.scaleX, 0.01f)
        // y 420 becomes 396 and height 84 becomes 79.2, so the bottom edge sits at 792 − 396 −
        // 79.2 = 316.8.
        assertEquals(396f - 79.2f, placed.translateY, 0.01f)

        val doc = storeDocument("beta")
        val creator = ElementCreator(WebBrowser().doc.body)
        val file = db.files.findOneById(doc.attachmentId!!)!!
        runBlocking {
            signDocumentAndNotify(creator, doc, file, null, FileData(base64Content = signature), ImagePositionOnCanvas(10f, 10f, 100f, 50f),
                doc.makeSignature(key, null, null, "Ada"), false, { _, _ -> }, false)
        }
        val footer = text(db.files.findOneById(db.documents.findOneById(doc._id!!)!!.attachmentId!!)!!.base64Content!!).lines().last { it.isNotBlank() }
        // The last non-blank text line is the footer, and it holds only the timestamp.
        assertTrue(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d").matches(footer.trim()), footer)
    }
}
