/*
 * Parses the browser's JSON into an ImagePositionOnCanvas and stamps the doctag plus a snapshot of
 * the form field values into the file's base64 PDF at that position. It then replaces the file's
 * content with the result and only after that calls onSubmit.
 */
package de.qualelin.docsrv.ui.forms

import com.github.salomonbrys.kotson.fromJson
import de.qualelin.docsrv.insertDoctagIntoPDF
import de.qualelin.docsrv.model.FileData
import kweb.logger
import kweb.state.KVar
import kweb.util.gson

class DoctagSubmitHandler(
    private val fieldResult: KVar<Map<String, KVar<String>>>,
    private val file: FileData,
    private val doctag: String,
    private val onSubmit: (file: FileData, doctag: String) -> Unit
) : (Any) -> Unit {

    override fun invoke(inputData: Any) {
        val qrcode = gson.fromJson<ImagePositionOnCanvas>(inputData.toString())
        logger.info("QR Code shall be placed at position x/y=${qrcode.x}/${qrcode.y}pt with size x/y=${qrcode.sizeX}/${qrcode.sizeY}pt")

        logger.info("Received form data: ${fieldResult.value}")

        // The `!!` throws if the file has no base64 content. Field values are copied out of their
        // KVars once, here, so edits made after submission are not stamped.
        file.base64Content = insertDoctagIntoPDF(
            base64PdfData = file.base64Content!!,
            doctag = doctag,
            x = qrcode.x,
            y = qrcode.y,
            sizeX = qrcode.sizeX,
            sizeY = qrcode.sizeY,
            fieldResult.value.map { it.key to it.value.value }.toMap()
        )

        onSubmit(file, doctag)
    }
}
