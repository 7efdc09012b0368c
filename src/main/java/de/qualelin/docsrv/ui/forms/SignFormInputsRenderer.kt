package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.inputSignatureElement
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.div
import kweb.h4
import kweb.input
import kweb.new
import kweb.plugins.fomanticUI.getFomantic
import kweb.state.KVar

/**
 * Implement _role specific form_
 *
 * As soon as the selectedRole KVar is set, the form will be rendered, based on the
 * defined role's form inputs. Each form input will be rendered as field, depending on its
 * form input type. `WorkflowInputKind.Sign` is treated in a special way since it is required
 * to render the sign pad as well as button to finally save the signature (before saving the
 * form).
 *
 * One result KVar per input is collected into [workflowResults].
 */
internal class SignFormInputsRenderer(
    private val workflowResults: Ref.ObjectRef<List<KVar<WorkflowInputResult>>?>,
    private val formCtrl: FormControl,
    private val fileObj: KVar<FileData?>,
    private val filesToAdd: List<FileData?>,
    private val doc: Document,
    private val signFile: KVar<FileData?>,
    private val anonymousSignerName: KVar<String?>,
    private val anonymousNameInputId: String
) : (ElementCreator<*>, WorkflowAction?) -> Unit {

    override operator fun invoke(creator: ElementCreator<*>, role: WorkflowAction?) {
        if (role != null) {
            creator.h4(getFomantic().ui.header.divider.horizontal).i18nText("ui.modals.signDocumentModal.additionalData", "Zusatzdaten")
            // Only a non-null role replaces workflowResults, with one result KVar per input in
            // input order, including kinds that never write to it; null inputs store null.
            workflowResults.element = role.inputs?.map { input ->
                val result = KVar(WorkflowInputResult(input.name))
                when (input.kind) {
                    WorkflowInputKind.TextInput -> creator.div(getFomantic().ui.field).new { TextInputForm(input, result) }
                    WorkflowInputKind.SelectFromList -> creator.div(getFomantic().ui.field).new { SelectFromListForm(input, result) }
                    // Each ReceiptMail input adds its own validation to formCtrl, so the form
                    // checks every such field separately.
                    WorkflowInputKind.ReceiptMail -> {
                        creator.div(getFomantic().ui.field).new { ReceiptMailForm(input, result) }
                        val rmf = ReceiptMailValidation(result, creator)
                        formCtrl.withValidation(rmf)
                    }
                    WorkflowInputKind.Checkbox -> {
                        // The checkbox keeps its own Boolean state; each change writes "true" or
                        // "false" as text into the result, which stays at its default until the
                        // first toggle.
                        val checkBoxValue = KVar(false)
                        checkBoxValue.addListener { old, new ->
                            result.value = result.value.copy(value = "$new")
                        }
                        creator.div(getFomantic().ui.field).new { CheckboxForm(input, checkBoxValue) }
                    }
                    WorkflowInputKind.FileInput -> creator.div(getFomantic().ui.field).new { FileInputForm(input, fileObj, filesToAdd, result) }
                    WorkflowInputKind.Sign -> {
                        creator.div(getFomantic().ui.field).new { SignInfoLabel(input) }
                        val sigPad = creator.inputSignatureElement(input.options?.signInputOptions?.backgroundImage, "#001a4d")
                        creator.div(getFomantic().ui.field).new { button(getFomantic().ui.icon.basic.button).apply {
                            new(receiver = ButtonIconOnly)
                            on.click(SignButtonClick(sigPad))
                        } }
                        creator.div(getFomantic().ui.field).new { SignActionButton(doc, fileObj, formCtrl, signFile, sigPad) }
                        // The name field appears only when the browser has no authenticated user,
                        // so anonymous signatures can carry a typed name.
                        if (creator.browser.getAuthenticatedUser() == null) {
                            creator.div(getFomantic().ui.field).new {
                                AnonymousSignerInput(anonymousSignerName, anonymousNameInputId)
                            }
                        }
                    }
                    WorkflowInputKind.SketchField -> {
                        creator.div(getFomantic().ui.field).new { SketchFieldLabel(input) }
                        // The sketch pad saves through signFile like the Sign pad but adds no name
                        // field.
                        val sigPad = creator.inputSignatureElement(input.options?.signInputOptions?.backgroundImage, "#444444")
                        creator.div(getFomantic().ui.field).new { SketchClearButton(sigPad) }
                        creator.div(getFomantic().ui.field).new {
                            SketchSaveButton(formCtrl, signFile, sigPad)
                        }
                    }
                    WorkflowInputKind.IntegerInput -> creator.div(getFomantic().ui.field).new { IntegerInputForm(input, result) }
                    WorkflowInputKind.Hyperlink -> {
                        val valueKvar = result.propertyOrDefault(WorkflowInputResult::value, "")
                        // A random id keeps several hyperlink fields on one page from sharing
                        // element ids; the "-qr" suffix is derived from it.
                        val uid = "hl_${Random.nextInt(Int.MAX_VALUE)}"
                        val scanTitle = creator.i18n("ui.forms.documentForms.hyperlink.scanQrTitle", "QR-Code scannen")
                        val scanClose = creator.i18n("ui.forms.documentForms.hyperlink.scanQrClose", "Schließen")
                        // Hidden input bound to the value, addressable by its "-qr" id.
                        val bridge = creator.input(type = InputType.hidden, attributes = mapOf("id" to "$uid-qr"))
                        bridge.value = valueKvar
                        creator.div(getFomantic().ui.field).new {
                            HyperlinkForm(input, valueKvar, scanTitle, uid, scanClose)
                        }
                    }
                    else -> {}
                }
                // The result is returned even for kinds that never set it, so the list stays
                // aligned with role.inputs.
                result
            }
        }
        // The spacer is added even when no role is selected.
        creator.div(mapOf("style" to "height: 4rem;"))
    }
}
