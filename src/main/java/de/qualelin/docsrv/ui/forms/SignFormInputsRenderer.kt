package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.propertyOrDefault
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
import kweb.plugins.fomanticUI.fomantic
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
    private val fileObj: KVar<FileData>,
    private val filesToAdd: MutableList<FileData>,
    private val doc: Document,
    private val signFile: KVar<FileData>,
    private val anonymousSignerName: KVar<String>,
    private val anonymousNameInputId: String
) : (ElementCreator<*>, WorkflowAction?) -> Unit {

    override operator fun invoke(creator: ElementCreator<*>, role: WorkflowAction?) {
        if (role != null) {
            creator.h4(fomantic.ui.header.divider.horizontal).i18nText("ui.modals.signDocumentModal.additionalData", "Zusatzdaten")
            // Only a non-null role replaces workflowResults, with one result KVar per input in
            // input order, including kinds that never write to it; null inputs store null.
            workflowResults.element = role.inputs?.map { input ->
                val result = KVar(WorkflowInputResult(input.name))
                when (input.kind) {
                    WorkflowInputKind.TextInput -> creator.div(fomantic.ui.field).new { TextInputBuilder(input, result)(this) }
                    WorkflowInputKind.SelectFromList -> creator.div(fomantic.ui.field).new { DropdownRowCreator(input, result)(this) }
                    // Each ReceiptMail input adds its own validation to formCtrl, so the form
                    // checks every such field separately.
                    WorkflowInputKind.ReceiptMail -> {
                        creator.div(fomantic.ui.field).new { TextInputBuilder(input, result)(this) }
                        formCtrl.withValidation(EmailErrorMessage(result, creator))
                    }
                    WorkflowInputKind.Checkbox -> {
                        // The checkbox keeps its own Boolean state; each change writes "true" or
                        // "false" as text into the result, which stays at its default until the
                        // first toggle.
                        val checkBoxValue = KVar(false)
                        checkBoxValue.addListener { old, new ->
                            result.value = result.value.copy(value = "$new")
                        }
                        creator.div(fomantic.ui.field).new { CheckboxRenderer(input, checkBoxValue)(this) }
                    }
                    WorkflowInputKind.FileInput -> creator.div(fomantic.ui.field).new { FileInputBuilder(input, fileObj, filesToAdd, result)(this) }
                    WorkflowInputKind.Sign -> {
                        creator.div(fomantic.ui.field).new { NameAndDescriptionParagraph(input)(this) }
                        val sigPad = creator.inputSignatureElement(input.options?.signInputOptions?.backgroundImage, "#001a4d")
                        creator.div(fomantic.ui.field).new { SignatureDrawBlock(sigPad)(this) }
                        creator.div(fomantic.ui.field).new { SignDocumentFormBuilder(doc, fileObj, formCtrl, signFile, sigPad)(this) }
                    }
                    WorkflowInputKind.SketchField -> {
                        creator.div(fomantic.ui.field).new { NameAndDescriptionParagraph(input)(this) }
                        // The sketch pad saves through signFile like the Sign pad but adds no name
                        // field.
                        val sigPad = creator.inputSignatureElement(input.options?.signInputOptions?.backgroundImage, "#444444")
                        creator.div(fomantic.ui.field).new { ClearSketchButton(sigPad)(this) }
                        creator.div(fomantic.ui.field).new {
                            SignatureSubmitSetup(formCtrl, signFile, sigPad)(this)
                        }
                    }
                    WorkflowInputKind.IntegerInput -> creator.div(fomantic.ui.field).new { NumberInputField(input, result)(this) }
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
                        creator.div(fomantic.ui.field).new {
                            WorkflowInputRowCreator(input, valueKvar, scanTitle, uid, scanClose)(this)
                        }
                    }
                    else -> {}
                }
                // The result is returned even for kinds that never set it, so the list stays
                // aligned with role.inputs.
                result
            }
            // The name field appears only when the browser has no authenticated user,
            // so anonymous signatures can carry a typed name, whichever role is chosen.
            if (creator.browser.authenticatedUser == null) {
                creator.div(fomantic.ui.field).new {
                    AnonymousNameFormBuilder(anonymousSignerName, anonymousNameInputId)(this)
                }
            }
        }
        // The spacer is added even when no role is selected.
        creator.div(mapOf("style" to "height: 4rem;"))
    }
}
