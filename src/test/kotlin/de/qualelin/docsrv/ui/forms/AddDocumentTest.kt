/*
 * Goes through the upload form from file choice to saved Document. The FileReader answer supplies
 * the PDF, the form shows its text fields, the user fills them, and the QR-position answer places
 * the doctag. The test then checks the stored metadata, the filled AcroForm values and that the QR
 * code on the rendered page decodes to the document URL. Two further tests check label derivation
 * from field names and the empty full text for a PDF without text.
 */
package de.qualelin.docsrv.ui.forms

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import de.qualelin.docsrv.DbTest
import de.qualelin.docsrv.answer
import de.qualelin.docsrv.byText
import de.qualelin.docsrv.click
import de.qualelin.docsrv.elements
import de.qualelin.docsrv.pdf
import de.qualelin.docsrv.renderPdfAsImage
import de.qualelin.docsrv.scripts
import de.qualelin.docsrv.type
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.document.HandleDocumentPreviewList
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Base64
import kweb.div
import kweb.new
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDField
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.findOne
import org.litote.kmongo.findOneById

class AddDocumentTest : DbTest() {
    @Test
    fun `an uploaded PDF is named, its fields filled, the doctag placed and the document stored`() {
        val browser = page { documentAddForm() }
        // Setting the file input starts the browser-side FileReader script, which the next line
        // answers.
        browser.type(browser.elements().first { it.attributes["type"] == "file" }, "C:\\fakepath\\Antrag.pdf")
        // The content arrives as a data URL with its prefix, and the PDF carries two text fields.
        browser.answer("FileReader", mapOf("fileName" to "Antrag.pdf", "base64Content" to "data:application/pdf;base64," + pdf("Antrag Zebra", "first_name", "city")))
        val inputs = browser.elements().filter { it.tag == "input" && it.attributes["type"] == "text" }
        // The first input is the document name without ".pdf"; the inputs for the two fields start
        // empty.
        assertEquals(listOf("Antrag", "", ""), inputs.map { it.attributes["value"] })
        browser.type(inputs[1], "Erika")
        browser.type(inputs[2], "Berlin")
        browser.click(browser.byText("Weiter"))
        browser.click(browser.byText("Speichern"))
        // Answering the QR-position request is what saves the document and redirects to the list.
        browser.answer("getQrCodePosition", mapOf("x" to 400, "y" to 600, "sizeX" to 150, "sizeY" to 150))

        // findOne works here because this test stores exactly one document.
        val doc = db.documents.findOne()!!
        assertTrue(browser.scripts().last().contains("window.location.href = \"/\""))
        assertEquals("Antrag.pdf", doc.originalFileName)
        assertEquals("http://127.0.0.1:8080/d/${doc._id}", doc.url)
        assertEquals("Antrag Zebra", doc.fullText)
        assertEquals("Standard", doc.workflow?.name)
        val stored = db.files.findOneById(doc.attachmentId!!)!!.base64Content!!
        // The values typed into the form must be in the stored PDF's AcroForm, in field order.
        Loader.loadPDF(Base64.getDecoder().decode(stored)).use { pdf ->
            assertEquals(listOf("Erika", "Berlin"), pdf.documentCatalog.acroForm.fields.map { it.valueAsString })
        }
        val image = stored.renderPdfAsImage()
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        // The QR code is decoded from the rendered first page and must hold the document URL.
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))))
        assertEquals(doc.url, qr.text)

        val list = page { HandleDocumentPreviewList(this) }
        assertTrue(list.elements().any { it.textContent == "Antrag.pdf" })
    }

    @Test
    fun `field labels are the readable last part of the field name`() {
        val names = PDDocument().use { doc ->
            doc.addPage(PDPage())
            val form = PDAcroForm(doc).also { doc.documentCatalog.acroForm = it }
            val parent = PDNonTerminalField(form).apply { partialName = "form" }
            // Setting PARENT in the kid's dictionary makes its full name "form.first_name" once
            // the PDF is reloaded.
            val kids = listOf("first_name", "__", "zip-code").map { name -> PDTextField(form).apply { partialName = name; cosObject.setItem(COSName.PARENT, parent.cosObject) } }
            parent.children = kids
            form.fields = listOf<PDField>(parent, PDTextField(form).apply { partialName = "city" })
            val out = ByteArrayOutputStream().also { doc.save(it) }
            // Reloading rebuilds the field tree from the saved objects, so nested names resolve
            // through their parents.
            Loader.loadPDF(out.toByteArray()).use { reloaded ->
                val fields = reloaded.documentCatalog.acroForm.fieldTree.filterIsInstance<PDTextField>()
                val browser = page { div().new(receiver = DocumentFieldsBlock(fields, mutableMapOf(), FormControl())) }
                browser.elements().filter { it.tag == "label" }.map { it.textContent }
            }
        }
        // The last name part is cleaned into words, for example "zip-code" becomes "Zip code".
        // "__" leaves nothing readable, so the label falls back to the capitalised full name
        // "Form.__".
        assertEquals(listOf("First name", "Form.__", "Zip code", "City"), names)
    }

    @Test
    fun `a PDF without text is stored with an empty full text and the extraction message is logged`() {
        val err = System.err
        val log = ByteArrayOutputStream()
        // stderr is captured, and the finally block restores it even if extraction throws.
        System.setErr(PrintStream(log, true))
        val text = try { extractFullText(pdf("")) } finally { System.setErr(err) }
        assertEquals("", text)
        // A page with no text makes the extraction log this message and return an empty string
        // instead of failing.
        assertTrue(log.toString().contains("Exception while extracting text from PDF"))
    }
}
