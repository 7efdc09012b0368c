/*
 * Prepares the sign-document form. It first copies the document's stored attachment into fileObj
 * and registers a submit action that only logs. It then launches a coroutine that hooks the
 * signature pad. When drawing ends, the pad content is fetched and merged with an optional
 * background image. The result is written into signFile, keyed by the SHA-1 of the merged content.
 * The launched Job is returned so the caller can hold or cancel it.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.fromDataUrl
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.authenticatedUser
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
import org.litote.kmongo.findOneById
import unnamed.mergeSignatureWithBackgroundImage

class SignDocumentFormBuilder(
    private val doc: Document,
    private val fileObj: KVar<FileData>,
    private val formCtrl: FormControl,
    private val signFile: KVar<FileData>,
    private val sigPad: SignatureElement
): (ElementCreator<DivElement>) -> Job {
    override fun invoke(creator: ElementCreator<DivElement>): Job {

        // Nothing is copied when the document has no attachment or no stored file matches it.
        // Otherwise the fields are written into the existing fileObj value rather than replacing it.
        doc.attachmentId?.let { creator.db().files.findOneById(it) }?.let { fd ->
            fileObj.value._id = fd._id
            fileObj.value.name = fd.name
            fileObj.value.contentType = fd.contentType
            fileObj.value.base64Content = fd.base64Content
        }

        // The submit action only logs readiness. signFile.value.base64Content stays null until the
        // draw-end callback below has fetched and stored a signature.
        formCtrl.withSubmitAction {
            logger.info("Handling submit action. signFile ready? ${signFile.value.base64Content != null}")
        }

        return documentFormsScope.launch {
            delay(100)

            sigPad.onEndDraw {
                logger.info("Finished drawing")

                sigPad.fetchContent {
                    // fromDataUrl splits the pad's data URL into its content type and its payload.
                    // Only the payload is merged, while the content type is stored on signFile.
                    val (contentType, data) = fromDataUrl(it.base64Content)

                    // Only authenticated users get the configured signature background
                    val signatureBackground: String? = creator.browser.authenticatedUser?.let {
                        // The background is null for anonymous browsers. It is also null when the
                        // current config has no design.
                        creator.db().currentConfig.design?.signatureBackground
                    }

                    val sig: String = mergeSignatureWithBackgroundImage(signatureBackground, data)
                    // Because the id is derived from the merged content, identical signature
                    // images always get the same _id.
                    val sigId = sig.toSha1HexString()

                    // The existing signFile value is mutated in place rather than replaced. Its
                    // name is always "signature.png", whatever contentType holds.
                    signFile.value.apply {
                        _id = sigId
                        base64Content = sig
                        // `this.` is required because the local val contentType shadows the
                        // property. Without it, the assignment would target the val.
                        this.contentType = contentType
                        name = "signature.png"
                    }

                    logger.info("Fetched and pre-processed signature: ready for positioning")
                }
            }
        }
    }

}
