/*
 * Handles changes of the submit flag on the document sign form, acting only when the flag turns
 * true. A valid form is submitted and then takes one of two paths. Roles that need sign placement
 * go to INSERT_SIGN while the latest PDF is rendered to an image in the background. Other roles
 * are signed at once, and the signed copy is saved in the background after the modal closes. An
 * invalid form scrolls to and focuses its first bad field and shows a footer hint with the error
 * count. Both paths end by setting the flag back to false.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.asDataUrlImage
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.model.requiresSignPlacement
import de.qualelin.docsrv.renderPdfAsImage
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.lib.model.PrivatePublicKeyPair
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kweb.ElementCreator
import kweb.state.KVar
import org.litote.kmongo.findOneById

    internal class DocumentSignSubmitHandler(
        private val formCtrl: FormControl, private val footerValidationMessage: KVar<String?>, private val role: KVar<WorkflowAction?>, private val documentImageData: KVar<Pair<FileData, String>?>, private val state: KVar<DocumentSignState>, private val creator: ElementCreator<*>, private val anonymousSignerName: KVar<String>, private val document: KVar<Document>, private val key: KVar<PrivatePublicKeyPair?>, private val workflowResults: Ref.ObjectRef<List<KVar<WorkflowInputResult>>?>, private val reloadAfterSign: Boolean, private val modal: ModalView, private val submitFlag: KVar<Boolean>, private val anonymousNameInputId: String, private val fileObj: KVar<FileData>, private val mirrorToRemote: Boolean, private val onSignFunc: (Document, Signature) -> Unit
    ) : (Boolean, Boolean) -> Unit {
        override fun invoke(previousVal: Boolean, newVal: Boolean) {
            // Only a change to true is handled; a false value returns at once without touching the
            // form.
            if (!newVal) {
                return
            }
            if (formCtrl.isValid) {
                footerValidationMessage.value = null
                // Runs before submit so the highlighting matches the form's now valid state.
                updateRequiredFieldHighlighting(
                    formCtrl,
                    creator,
                    anonymousSignerName,
                    anonymousNameInputId
                )
                formCtrl.submit()
                // For roles that need the signature placed on the page, signing waits for the
                // INSERT_SIGN step instead of happening here.
                if (requiresSignPlacement(
                        role.value
                    )
                ) {
                    // Clearing the image first means no old page image stays visible while the new
                    // render runs.
                    documentImageData.value = null
                    state.value =
                        DocumentSignState.INSERT_SIGN
                    documentFormsScope.launch {
                        val files = creator.db().files
                        // Prefers the stored file found by the attachment id and falls back to
                        // fileObj when the lookup returns null. The !! operators throw if
                        // attachmentId or base64Content is null.
                        val latestFile = files.findOneById(document.value.attachmentId!!) ?: fileObj.value
                        documentImageData.value =
                            latestFile to latestFile.base64Content!!.renderPdfAsImage()
                                .asDataUrlImage()
                    }
                } else {
                    val noAuthLabel = creator.i18n(
                        i18nKey = "ui.modals.signDocumentModal.noAuthenticationMessage",
                        default = "ohne Login"
                    )
                    val signingUserLabel: String =
                        if (creator.browser.authenticatedUser == null) {
                            val enteredName = anonymousSignerName.value.trim()
                            // A guest who typed " Guest " gets "ohne Login / Guest" with the
                            // default label; an empty or blank name gives just the label.
                            if (enteredName.isNotEmpty()) noAuthLabel + " / " + enteredName else noAuthLabel
                        } else {
                            creator.browser.authenticatedUser
                                ?.firstName + " " + creator.browser.authenticatedUser?.lastName
                        }
                    // key.value must be set or !! throws here. The role is null when no action is
                    // selected, and the workflow values are null when the ref holds no list.
                    val addedSignature = document.value.makeSignature(
                        key.value!!,
                        role.value?.role,
                        workflowResults.element?.map { it.value },
                        signingUserLabel
                    )
                    // Snapshot the document before closing the modal. The background save works
                    // on this copy, not on the live KVar.
                    val currentDoc = document.value.copy()
                    // The modal is gone before the save starts, so the save runs on in
                    // documentFormsScope without the dialog.
                    modal.close()
                    documentFormsScope.launch {
                        saveSignedDocument(
                            currentDoc, addedSignature, creator, mirrorToRemote, onSignFunc, reloadAfterSign
                        )
                    }
                }
            } else {
                // Takes the first id in invalidInputElementIds; with no ids, only the footer hint
                // and highlighting below are applied.
                val firstInvalidInputId = formCtrl.invalidInputElementIds.value.firstOrNull()
                if (firstInvalidInputId != null) {
                    // Scroll the first invalid field into view and focus it
                    creator.browser.execute(
                        """
                            (function() {
                                var el = document.getElementById('$firstInvalidInputId');
                                if (el) {
                                    el.scrollIntoView({ behavior: 'smooth', block: 'center' });
                                    try { el.focus(); } catch (e) {}
                                }
                            })();
                            """.trimIndent()
                    )
                }
                // With 3 errors, the default reads "Bitte Pflichtfelder prüfen (3 offen).". The
                // count comes from errors, not from the list of invalid ids.
                footerValidationMessage.value = creator.i18n(
                    i18nKey = "ui.modals.signDocumentModal.validationFooterHint",
                    default = "Bitte Pflichtfelder prüfen ({count} offen)."
                )
                    .replace("{count}", formCtrl.errors.value.size.toString())
                updateRequiredFieldHighlighting(
                    formCtrl,
                    creator,
                    anonymousSignerName,
                    anonymousNameInputId
                )
            }
            // Reset on both paths so the next change to true starts a new attempt.
            submitFlag.value = false
        }
    }
