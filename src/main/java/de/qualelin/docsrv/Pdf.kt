/*
 * Converts between Base64 PDFs, page images, QR codes and data URLs, and stamps the first page of
 * a PDF. Placement uses the 594 x 840 top-left grid, which PagePlacement maps onto the page's
 * media box in PDF points. editFirstPage loads the PDF, runs an optional step on the whole
 * document (the doctag variant fills form fields there, skipping a missing form or field), appends
 * drawing to page one and returns the saved PDF as Base64. QR codes come from ZXing, drawn pixel
 * by pixel into an image or as filled rectangles in the PDF.
 */
package de.qualelin.docsrv

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.rendering.PDFRenderer

// Positions on a page are given in units of a 594 x 840 page, measured from its top left corner.
internal const val PAGE_UNITS_X = 594f
internal const val PAGE_UNITS_Y = 840f

/** The PDF's first page as an image. */
fun String.renderPdfAsImage(): BufferedImage = renderPdfPages(1).first()

/** The PDF's pages as images, at most [maxPages]. */
fun String.renderPdfPages(maxPages: Int = Int.MAX_VALUE): List<BufferedImage> =
    Loader.loadPDF(Base64.getDecoder().decode(this)).use { pdf ->
        val renderer = PDFRenderer(pdf)
        (0 until minOf(maxPages, pdf.numberOfPages)).map { renderer.renderImageWithDPI(it, 100f) }
    }

/** The QR code of [text] as an image, [pixelsPerModule] pixels per module. */
fun qrCodeImage(text: String, pixelsPerModule: Int = 8): BufferedImage {
    val matrix = qrCodeMatrix(text)
    // Each module becomes a square of pixelsPerModule pixels: a 21-module code plus the one-module
    // margin on each side is 23 modules, which at 8 gives 184 x 184 pixels.
    val image = BufferedImage(matrix.width * pixelsPerModule, matrix.height * pixelsPerModule, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until image.width) for (y in 0 until image.height) {
        // Integer division maps every pixel back to its module, which is black when set and white
        // otherwise.
        image.setRGB(x, y, if (matrix[x / pixelsPerModule, y / pixelsPerModule]) 0x000000 else 0xFFFFFF)
    }
    return image
}

/**
 * A requested size of 0 x 0 yields the smallest matrix, one cell per module, with a one-module
 * quiet zone.
 */
private fun qrCodeMatrix(text: String) = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))

fun BufferedImage.asDataUrlImage(): String {
    val out = ByteArrayOutputStream()
    ImageIO.write(this, "png", out)
    // The image is always encoded as PNG, so the data URL's default content type fits.
    return getBase64AsDataUrl(Base64.getEncoder().encodeToString(out.toByteArray()))
}

fun getBase64AsDataUrl(base64: String, contentType: String = "image/png") = "data:$contentType;base64,$base64"

/** Splits `data:<contentType>;base64,<data>` into content type and data. */
fun fromDataUrl(dataUrl: String): Pair<String, String> {
    // For example, "data:image/png;base64,AAAA" gives ("image/png", "AAAA"). Text without
    // ";base64," splits into one part, and the destructuring then throws, while a missing "data:"
    // prefix is tolerated.
    val (contentType, data) = dataUrl.removePrefix("data:").split(";base64,")
    return contentType to data
}

/** Draws the signature image on the first page at the given place, with [footerText] under it. */
fun insertSignatureIntoPDF(
    base64PdfData: String, base64Signature: String, x: Float, y: Float, sizeX: Float, sizeY: Float, footerText: String,
): String = editFirstPage(base64PdfData) { pdf, page, content ->
    val box = PagePlacement(page.mediaBox, x, y, sizeX, sizeY)
    // The image format is taken from the decoded bytes.
    val image = PDImageXObject.createFromByteArray(pdf, Base64.getDecoder().decode(base64Signature), "signature")
    content.drawImage(image, box.left, box.bottom, box.width, box.height)
    val fontSize = 7f
    content.beginText()
    content.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), fontSize)
    // The footer starts one font size plus one point below the image's bottom edge, so the 7-point
    // text sits just under the drawing.
    content.newLineAtOffset(box.left, box.bottom - fontSize - 1f)
    content.showText(footerText)
    content.endText()
}

/** Fills the form fields and draws the QR code of [doctag] on the first page at the given place. */
fun insertDoctagIntoPDF(
    base64PdfData: String, doctag: String, x: Float, y: Float, sizeX: Float, sizeY: Float, fieldValues: Map<String, String>,
): String = editFirstPage(base64PdfData, { pdf -> fieldValues.forEach { (name, value) -> pdf.documentCatalog.acroForm?.getField(name)?.setValue(value) } }) { _, page, content ->
    val box = PagePlacement(page.mediaBox, x, y, sizeX, sizeY)
    val matrix = qrCodeMatrix(doctag)
    // Width and height are divided separately, so modules are not square when the box's aspect
    // differs from the matrix's.
    val module = box.width / matrix.width
    val moduleY = box.height / matrix.height
    for (row in 0 until matrix.height) for (col in 0 until matrix.width) {
        // PDF y grows upward, so row 0 goes at the top of the box: row r spans from the top minus
        // r + 1 module heights.
        if (matrix[col, row]) content.addRect(box.left + col * module, box.bottom + box.height - (row + 1) * moduleY, module, moduleY)
    }
    // All the rectangles are filled in one operation with the stream's current fill colour, black
    // unless changed.
    content.fill()
}

/** A place given in page units from the top left, in PDF points from the bottom left of [page]. */
private class PagePlacement(page: PDRectangle, x: Float, y: Float, sizeX: Float, sizeY: Float) {
    /**
     * For example, on a 595 x 842 media box at the origin, x 297, y 420 and size 100 x 100 give a
     * width of about 100.2, a height of about 100.2, a left edge of about 297.5 and a bottom of
     * about 842 - 421 - 100.2 = 320.8.
     */
    val width = sizeX * page.width / PAGE_UNITS_X
    val height = sizeY * page.height / PAGE_UNITS_Y
    val left = page.lowerLeftX + x * page.width / PAGE_UNITS_X
    /**
     * Subtracting the height turns the top edge that y gives into the bottom edge that drawing
     * starts from.
     */
    val bottom = page.upperRightY - y * page.height / PAGE_UNITS_Y - height
}

private fun editFirstPage(
    base64PdfData: String,
    before: (PDDocument) -> Unit = {},
    draw: (PDDocument, PDPage, PDPageContentStream) -> Unit,
): String = Loader.loadPDF(Base64.getDecoder().decode(base64PdfData)).use { pdf ->
    before(pdf)
    val page = pdf.getPage(0)
    // APPEND keeps the page's content and draws on top of it; the two trues compress the stream
    // and reset the graphics state, so transforms left by the page cannot shift the new drawing.
    PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.APPEND, true, true).use { draw(pdf, page, it) }
    val out = ByteArrayOutputStream()
    pdf.save(out)
    // The result is a newly saved PDF; the input string stays as it was.
    Base64.getEncoder().encodeToString(out.toByteArray())
}
