/*
 * Handles the final submit of the sign-document modal, receiving an old and a new value of a
 * submit flag. Only a true new value acts. An invalid form sets a footer hint and highlights the
 * required fields. A valid form asks the browser for the QR code placement as fractions of the
 * canvas and scales them to page units. It then builds the signature and the signer label, closes
 * the modal and signs in a background coroutine. Every path that acts sets the submit flag back to
 * false, so the next click can trigger again.
 */
package de.qualelin.docsrv.ui.forms

import com.github.salomonbrys.kotson.fromJson
import de.qualelin.docsrv.PAGE_UNITS_X
import de.qualelin.docsrv.PAGE_UNITS_Y
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.lib.model.PrivatePublicKeyPair
import kotlin.random.Random
import kotlin.jvm.internal.Ref
import kweb.ElementCreator
import kweb.state.KVar
import kweb.util.gson
import kotlinx.coroutines.launch

internal class SignDocumentSubmitHandler(
    private val formCtrl: FormControl,
    private val footerValidationMessage: KVar<String?>,
    private val creator: ElementCreator<*>,
    private val submitFinalFlag: KVar<Boolean>,
    private val anonymousSignerName: KVar<String>,
    private val anonymousNameInputId: String,
    private val document: KVar<Document>,
    private val key: KVar<PrivatePublicKeyPair?>,
    private val role: KVar<WorkflowAction?>,
    private val workflowResults: Ref.ObjectRef<List<KVar<WorkflowInputResult>>?>,
    private val signFile: KVar<FileData>,
    private val fileObj: KVar<FileData>,
    private val reloadAfterSign: Boolean,
    private val modal: ModalView,
    private val mirrorToRemote: Boolean,
    private val onSignFunc: (doc: Document, signature: Signature) -> Unit,
) : (Boolean, Boolean) -> Unit {
    override fun invoke(wasSubmitted: Boolean, newVal: Boolean){
                    // Only a change to true starts a submit; a false new value does nothing.
                    if (newVal){
                        // Validate before proceeding
                        if (!formCtrl.isValid) {
                            // Prepare helpful hint text
                            footerValidationMessage.value =
                                creator.i18n(
                                    "ui.modals.signDocumentModal.validationFooterHint",
                                    "Bitte Pflichtfelder prüfen ({count} offen)."
                                )
                                    .replace("{count}", formCtrl.errors.value.size.toString())
                            // Mark required controls
                            updateRequiredFieldHighlighting(formCtrl, creator, anonymousSignerName, anonymousNameInputId)
                            // reset trigger
                            submitFinalFlag.value = false
                            // Returning here skips the coordinate request and the signing, so the
                            // user can fix the fields and submit again.
                            return
                        } else {
                            // Clears any hint left by an earlier failed attempt.
                            footerValidationMessage.value = null
                        }

                        // The random id pairs this request with the browser's reply, because the
                        // script hands its result back through callbackWs under this id.
                        val callbackId = Random.nextInt()
                        // Each value is divided by the canvas width or height, so the browser
                        // returns fractions. For example, a QR code at x 300 on a 600-wide canvas
                        // gives x 0.5.
                        val js = "callbackWs($callbackId, { x: window.canvas0815.getQrCodePosition().x / window.canvas0815.canvas.width, y: window.canvas0815.getQrCodePosition().y / window.canvas0815.canvas.height, sizeX: window.canvas0815.getQrCodeSize().x / window.canvas0815.canvas.width, sizeY: window.canvas0815.getQrCodeSize().y / window.canvas0815.canvas.height });"
                        // The callback runs only when the browser answers. The flag reset after
                        // this call therefore takes effect before the coordinates arrive.
                        creator.browser.executeWithCallback(
                            js,
                            callbackId
                        ) { inputData ->
                            // Map HTML coordinates to PDF coordinates
                            val signatureNorm = gson.fromJson<ImagePositionOnCanvas>(inputData.toString())
                            // Multiplying the fraction by the page units turns it back into an
                            // absolute page value; 0.5 lands at half of PAGE_UNITS_X.
                            val pdfX = signatureNorm.x * PAGE_UNITS_X
                            val pdfY = signatureNorm.y * PAGE_UNITS_Y
                            val pdfSizeX = signatureNorm.sizeX * PAGE_UNITS_X
                            val pdfSizeY = signatureNorm.sizeY * PAGE_UNITS_Y

                            // This reuses the same type, but it now holds page-unit values rather
                            // than fractions.
                            val signature = ImagePositionOnCanvas(pdfX, pdfY, pdfSizeX, pdfSizeY)
                            val noAuth = creator.i18n(
                                "ui.modals.signDocumentModal.noAuthenticationMessage",
                                "ohne Login"
                            )
                            // determine name to display - anonymous signature with name OR default text:
                            val whoIsSigning = if (creator.browser.authenticatedUser == null) {
                                // Anonymous signature - check if name is provided
                                val enteredName = anonymousSignerName.value.trim()
                                // A blank entry gives only the no-login text. A filled entry gives
                                // the no-login text, a slash and the trimmed name.
                                if (enteredName.isNotEmpty()) {
                                    "$noAuth / $enteredName"
                                } else {
                                    noAuth
                                }
                            } else {
                                // Authenticated user
                                "${creator.browser.authenticatedUser?.firstName} ${creator.browser.authenticatedUser?.lastName}"
                            }

                            // This reads the live values. The key must be selected by now, or the
                            // non-null assertion throws inside the callback. Missing workflow
                            // results are passed on as null.
                            val addedSignature = document.value.makeSignature(key.value!!, role.value?.role, workflowResults.element?.map { it.value }, whoIsSigning)

                            // snapshot properties, close the modal and then sign the document in background
                            val currentDoc = document.value.copy()
                            val currentRole = role.value
                            val currentSignFile = signFile.value
                            val currentFileObj = fileObj.value
                            // The modal closes only after the values above are read. This way the
                            // background task works on what was chosen at submit time, even if the
                            // modal's KVars change afterwards.
                            modal.close()
                            // run the background signing task within the documentFormsScope
                            documentFormsScope.launch {
                                // Signing runs outside the browser callback. It receives the
                                // snapshot values, the page-unit placement and the signature made
                                // above.
                                signDocumentAndNotify(
                                    creator,
                                    currentDoc,
                                    currentFileObj,
                                    currentRole,
                                    currentSignFile,
                                    signature,
                                    addedSignature,
                                    mirrorToRemote,
                                    onSignFunc,
                                    reloadAfterSign
                                )
                            }
                        }

                        // reset
                        submitFinalFlag.value = false
                    }
                }
}
