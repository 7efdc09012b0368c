/*
 * Shows a PDF page on a canvas where the user places an image: a drawn signature, a sketch, or a
 * QR code doctag. The signature and sketch variants mark a div with the file id and hand the
 * drawing to script-block classes. drawDoctagElement renders the first page and loads
 * canvas0815.js, whose onload builds the placement widget. On save it asks the browser for the QR
 * code's position and size in page units and passes them to DoctagSubmitHandler.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.asDataUrlImage
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.qrCodeImage
import de.qualelin.docsrv.renderPdfAsImage
import de.qualelin.docsrv.ui.buttonWithAsyncLoader
import de.qualelin.docsrv.ui.canvas
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.random.Random
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.util.gson
import org.bson.types.ObjectId

/** The page with the drawn signature to place; header is the role, footer the signing time. */
fun drawSignElement(render: ElementCreator<Element>, latestFile: FileData, signFile: FileData, role: String, documentImg: String) {
    // The footer is the server's local time when the element is drawn, formatted as yyyy-MM-dd
    // HH:mm.
    val footer = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    render.div(mapOf("data-file" to latestFile._id)).new(receiver = SignCanvasScriptBlock(documentImg, signFile.base64Content ?: "", footer, role))
}

/** The page with the sketch to place. */
fun drawSketchElement(render: ElementCreator<Element>, latestFile: FileData, signFile: FileData, documentImg: String) {
    render.div(mapOf("data-file" to latestFile._id)).new(receiver = SketchCanvasScriptBlock(documentImg, signFile.base64Content ?: ""))
}

/**
 * The PDF's first page with the QR code of the new document's URL, [size] cm wide, to be placed;
 * the save button stamps it into the PDF through [DoctagSubmitHandler].
 */
fun ElementCreator<*>.drawDoctagElement(
    file: FileData,
    size: Float,
    fieldResult: KVar<Map<String, KVar<String>>>,
    onSubmit: (file: FileData, doctag: String) -> Unit,
) {
    // Each call takes a fresh ObjectId, so the doctag URL exists before the document is saved; its
    // hex id is the last path segment, which saveNewDocument takes as the id when this URL becomes
    // the document's url.
    val doctag = "http://${db().currentConfig.hostname}/d/${ObjectId().toHexString()}"
    // Only the first page is rendered, and the file's content must be present.
    val pageImage = file.base64Content!!.renderPdfAsImage().asDataUrlImage()
    val canvas = div().new { canvas().setAttributeRaw("style", "border: 1px solid black; width: 100%; display: block;") }
    // The script only defines displayCanvas; the onload of the script tag below calls it, so the
    // widget is built after canvas0815.js has loaded. The height keeps the 594:840 ratio, so a 600
    // px wide canvas gets 848 px. The QR code's start size is size/21 of the width, so 4.29 on a
    // 600 px canvas gives about 123 px.
    element("script").text(
        """function displayCanvas() {
            var c = document.getElementById('${canvas.id}');
            c.width = c.parentElement.offsetWidth;
            c.height = Math.round(c.width * 840 / 594);
            var qrSize = c.width * $size / 21;
            window.canvas0815 = new Canvas0815({
                'canvasElementId': '${canvas.id}',
                'backgroundImageSrc': ${gson.toJson(pageImage)},
                'qrCodeImageSrc': ${gson.toJson(qrCodeImage(doctag).asDataUrlImage())},
                'debug': false,
                'maxStartSizeX': qrSize,
                'maxStartSizeY': qrSize,
                'attachListenersToCanvas': true
            });
        }"""
    )
    // This tag must come after the displayCanvas definition, because its onload calls that
    // function.
    element("script", mapOf("src" to "/ressources/canvas0815.js", "onload" to "displayCanvas()"))
    // For example, x 300 on a 600 px wide canvas becomes 297 page units. done runs only after
    // DoctagSubmitHandler returns, so the loader stays on until the submit handling has finished.
    buttonWithAsyncLoader(i18n("ui.forms.documentForms.documentAddForm.save", "Speichern"), fomantic.ui.primary.button) { done ->
        val callbackId = Random.nextInt()
        // Page units: the canvas scaled to 594 x 840.
        browser.executeWithCallback(
            "callbackWs($callbackId, { x: window.canvas0815.getQrCodePosition().x / window.canvas0815.canvas.width * 594, y: window.canvas0815.getQrCodePosition().y / window.canvas0815.canvas.height * 840, sizeX: window.canvas0815.getQrCodeSize().x / window.canvas0815.canvas.width * 594, sizeY: window.canvas0815.getQrCodeSize().y / window.canvas0815.canvas.height * 840 });",
            callbackId,
        ) { DoctagSubmitHandler(fieldResult, file, doctag, onSubmit)(it); done() }
    }
}
