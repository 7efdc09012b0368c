/*
 * Sets up signature capture for a form. It registers a submit action that only logs whether the
 * sketch file has content. It then launches a coroutine that, after a short delay, registers an
 * end-of-drawing handler on the pad. On every finished stroke, that handler fetches the pad image
 * and stores it in signFile.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.SignatureElement
import de.qualelin.lib.toSha1HexString
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kweb.DivElement
import kweb.ElementCreator
import kweb.logger
import kweb.state.KVar

internal class SignatureSubmitSetup(
    private val formCtrl: FormControl,
    private val signFile: KVar<FileData>,
    private val sketchPad: SignatureElement
) : (ElementCreator<DivElement>) -> Job {
    override fun invoke(creator: ElementCreator<DivElement>) =
        formCtrl.withSubmitAction {
            logger.info("SketchField submit action. signFile ready? ${signFile.value.base64Content != null}")
        }.let {
            documentFormsScope.launch {
                delay(100)
                sketchPad.onEndDraw {
                    sketchPad.fetchContent { padData ->
                        // data URL: "data:<contentType>;base64,<payload>"
                        val (contentType, data) = padData.base64Content.removePrefix("data:").split(";base64,")
                        // The id is the SHA-1 hex of the payload, so identical drawings get the
                        // same id.
                        signFile.value._id = data.toSha1HexString()
                        signFile.value.base64Content = data
                        signFile.value.contentType = contentType
                        // The name is fixed, whatever contentType says.
                        signFile.value.name = "sketch.png"
                        logger.info("Sketch pre-processed and ready for positioning")
                    }
                }
            }
        }
}
