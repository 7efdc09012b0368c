/*
 * Builds the signing form of the sign modal and wires its two submit flags to their handlers. The
 * KVars and holders created in one call are shared by the step renderer and both handlers.
 * Whatever one step records (role, key, workflow inputs, image data, anonymous name, files) is
 * therefore still there for the next step and for submission. The state KVar picks the step, and
 * each change re-renders only the form's contents, not the shared values. The other functions
 * supply the key dropdown, lazy validators for key and role, and the marking of failed fields in
 * the browser.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.lib.model.PrivatePublicKeyPair
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kweb.ElementCreator
import kweb.div
import kweb.label
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kweb.util.gson
import org.litote.kmongo.findOneById

/**
 * The steps of the form; documentSignForm renders whichever one its state KVar holds.
 */
enum class DocumentSignState { GENERAL_DATA, SIGN, INSERT_SIGN }

/** Where the forms' background work (rendering pages, saving signed documents) runs. */
val documentFormsScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

val mailRegex = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/** A place on the page; from the browser as fractions of the canvas, for the PDF in page units. */
data class ImagePositionOnCanvas(val x: Float, val y: Float, val sizeX: Float, val sizeY: Float)

/**
 * The signing form inside the sign modal: renders the current step and hands the footer's flags on,
 * [submitFlag] to [DocumentSignSubmitHandler] and [submitFinalFlag] to [SignDocumentSubmitHandler].
 */
fun ElementCreator<*>.documentSignForm(
    doc: Document,
    modal: ModalView,
    state: KVar<DocumentSignState>,
    submitFlag: KVar<Boolean>,
    submitFinalFlag: KVar<Boolean>,
    role: KVar<WorkflowAction?>,
    key: KVar<PrivatePublicKeyPair?>,
    footerValidationMessage: KVar<String?>,
    reloadAfterSign: Boolean,
    mirrorToRemote: Boolean,
    onSignFunc: (Document, Signature) -> Unit,
) {
    val formCtrl = FormControl()
    val document = KVar(doc)
    val fileObj = KVar(FileData())
    val signFile = KVar(FileData())
    val filesToAdd = mutableListOf<FileData>()
    // A mutable holder rather than a KVar, so the renderer can set the list of workflow inputs and
    // the handlers later read the same reference.
    val workflowResults = Ref.ObjectRef<List<KVar<WorkflowInputResult>>?>()
    val documentImageData = KVar<Pair<FileData, String>?>(null)
    val anonymousSignerName = KVar("")
    // The random suffix keeps the field id distinct when several forms are on one page, and
    // updateRequiredFieldHighlighting uses the same id to find the name field.
    val anonymousNameInputId = "anonymous-name-${Random.nextInt(Int.MAX_VALUE)}"

    div(fomantic.ui.form).new {
        // Each state change rebuilds the step's elements, but the values above were created
        // outside this block, so input survives moving between steps.
        render(state) { currentState ->
            DocumentSignFormRender(
                doc, key, formCtrl, role, workflowResults, documentImageData, anonymousSignerName, fileObj, filesToAdd, signFile, anonymousNameInputId
            )(this, currentState)
        }
    }
    // Both handlers are attached once per form and receive the same shared state as the renderer.
    submitFlag.addListener(
        DocumentSignSubmitHandler(
            formCtrl, footerValidationMessage, role, documentImageData, state, this, anonymousSignerName, document, key,
            workflowResults, reloadAfterSign, modal, submitFlag, anonymousNameInputId, fileObj, mirrorToRemote, onSignFunc
        )
    )
    submitFinalFlag.addListener(
        SignDocumentSubmitHandler(
            formCtrl, footerValidationMessage, this, submitFinalFlag, anonymousSignerName, anonymousNameInputId, document, key,
            role, workflowResults, signFile, fileObj, reloadAfterSign, modal, mirrorToRemote, onSignFunc
        )
    )
}

/** The key selection: picking a key id loads that key. */
fun ElementCreator<*>.documentSignKeySelect(selected: PrivatePublicKeyPair?, key: KVar<PrivatePublicKeyPair?>, keyOptions: Map<String, String>) {
    label().i18nText("ui.modals.signDocumentModal.selectKey", "Schlüssel wählen")
    // The leading empty option lets the key be cleared. An empty id, or an id with no stored key,
    // sets key to null, which validateKey then reports.
    dropdown(mapOf("" to "") + keyOptions, KVar(selected?.id)).onSelect { id ->
        key.value = id?.takeIf { it.isNotEmpty() }?.let { db().keys.findOneById(it) }
    }
}

/**
 * Returns a lambda rather than a message, so the key is read when validation runs, not when the
 * validator is built.
 */
fun validateKey(key: KVar<PrivatePublicKeyPair?>, creator: ElementCreator<*>): () -> String? = {
    if (key.value == null) creator.i18n("ui.modals.signDocumentModal.selectKeyMessage", "Bitte wählen Sie einen Schlüssel") else null
}

fun validateRole(role: KVar<WorkflowAction?>, creator: ElementCreator<*>): () -> String? = {
    if (role.value == null) creator.i18n("ui.modals.signDocumentModal.selectRoleMessage", "Bitte wählen Sie eine Rolle") else null
}

/** Marks the fields of the failed validations, and the name field of an anonymous signer left empty. */
fun updateRequiredFieldHighlighting(formCtrl: FormControl, creator: ElementCreator<*>, anonymousSignerName: KVar<String>, anonymousNameInputId: String) {
    // The name counts as missing only for a browser with no authenticated user.
    val anonymousNameMissing = creator.browser.authenticatedUser == null && anonymousSignerName.value.isBlank()
    val ids = formCtrl.invalidInputElementIds.value + listOfNotNull(anonymousNameInputId.takeIf { anonymousNameMissing })
    // Removes every error mark on the page, then marks the enclosing .field of each id; an id with
    // no element or no .field ancestor is skipped. The ids are passed in as a JSON array literal.
    creator.browser.execute(
        """(function(ids) {
            document.querySelectorAll('.field.error').forEach(function(f) { f.classList.remove('error'); });
            ids.forEach(function(id) {
                var field = document.getElementById(id) && document.getElementById(id).closest('.field');
                if (field) field.classList.add('error');
            });
        })(${gson.toJson(ids)});"""
    )
}
