/*
 * Renders one step of the document signing modal, chosen by the DocumentSignState passed in, into
 * the given ElementCreator. GENERAL_DATA builds key and role selection, which re-render when those
 * KVars change, and registers validators on the shared FormControl. SIGN builds one
 * WorkflowInputResult KVar per input of the selected role, draws a matching widget for each, and
 * publishes the list through the workflowResults ref. INSERT_SIGN shows a placement hint and
 * renders the signature block from documentImageData. The steps share state only through the
 * KVars, list and ref given to the constructor.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.propertyOrDefault
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.inputSignatureElement
import de.qualelin.lib.model.PrivatePublicKeyPair
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kweb.Element
import kweb.ElementCreator
import kweb.InputType
import kweb.div
import kweb.h4
import kweb.input
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render

class DocumentSignFormRender(
    private val doc: Document,
    private val key: KVar<PrivatePublicKeyPair?>,
    private val formCtrl: FormControl,
    private val role: KVar<WorkflowAction?>,
    private val workflowResults: Ref.ObjectRef<List<KVar<WorkflowInputResult>>?>,
    private val documentImageData: KVar<Pair<FileData, String>?>,
    private val anonymousSignerName: KVar<String>,
    private val fileObj: KVar<FileData>,
    private val filesToAdd: MutableList<FileData>,
    private val signFile: KVar<FileData>,
    private val anonymousNameInputId: String
) :
        (ElementCreator<Element>, DocumentSignState) -> Unit {
    /**
     * Called once per rendered step. Each call only adds elements and validators and never removes
     * earlier ones.
     */
    override fun invoke(render: ElementCreator<Element>, currentState: DocumentSignState) {
        when (currentState) {
            DocumentSignState.GENERAL_DATA -> {
                //******************************************
                // First step of modal: the role selection

                render.h4(fomantic.ui.header.divider.horizontal).i18nText("ui.modals.signDocumentModal.generalInformation", "Allgemeine Angaben")
                render.input(InputType.hidden)

                // Maps each workflow role to its label for the session language, falling back to
                // the role name and then to an empty string. It is null when the document has no
                // workflow or actions, and if a role appears twice the later action wins.
                val roleOptions = doc.workflow?.actions?.associate {
                    it.role to (it.roleTranslations.getForLocale(
                        render.browser.sessionLanguage,
                        it.role
                    ) ?: "")
                }
                val allKeys = render.db().keys.find()
                // Every stored key is offered, with its id used as both option value and label.
                val keyOptions = allKeys.associate { it.id to it.id }

                // Rebuilt whenever the selected key changes, so the selector always reflects the
                // current key.
                render.render(key) { k ->
                    SignerSelectRender(roleOptions, key, keyOptions, role, doc)(this, k)
                }
                // The three validators are added each time this step renders, in the order
                // anonymous name, key, role.
                formCtrl.withValidation(AnonymousNameValidator(render, anonymousSignerName))
                formCtrl.withValidation(validateKey(key, render))
                formCtrl.withValidation(validateRole(role, render))

                // The per-role input section is rebuilt whenever the selected role changes.
                render.render(role) { role ->
                    SignFormInputsRenderer(workflowResults, formCtrl, fileObj, filesToAdd, doc, signFile, anonymousSignerName, anonymousNameInputId)(this, role)
                }

            }
            DocumentSignState.SIGN -> {
                //************************************************
                // Second step of modal: Taking the signature input
                //************************************************

                render.h4(fomantic.ui.header.divider.horizontal).i18nText("ui.modals.signDocumentModal.additionalData", "Zusatzdaten")
                // The list is stored in the ref so that code outside this step can read the
                // results. It is null when no role is selected or the role has no inputs. Every
                // input yields its result KVar, including kinds that fall into the empty else
                // branch, so the list has one entry per input.
                workflowResults.element = role.value?.inputs?.map { input ->
                    val result = KVar(
                        WorkflowInputResult(
                            name = input.name
                        )
                    )
                    when (input.kind) {
                        WorkflowInputKind.TextInput ->
                            render.div(fomantic.ui.field).new {
                                TextInputBuilder(input, result)(this)
                            }

                        WorkflowInputKind.SelectFromList ->
                            render.div(fomantic.ui.field).new {
                                DropdownRowCreator(input, result)(this)
                            }

                        // A receipt mail uses the plain text builder and adds an email validator
                        // that checks the same result.
                        WorkflowInputKind.ReceiptMail -> {
                            render.div(fomantic.ui.field).new {
                                TextInputBuilder(input, result)(this)
                            }
                            formCtrl.withValidation(EmailErrorMessage(result, render))
                        }
                        WorkflowInputKind.Checkbox -> {
                            // The checkbox works on its own boolean KVar. The listener copies each
                            // change into the result.
                            val checkedState = KVar(false)
                            checkedState.addListener(CheckboxChangeHandler(result))

                            render.div(fomantic.ui.field).new {
                                CheckboxRenderer(input, checkedState)(this)
                            }
                        }
                        WorkflowInputKind.FileInput -> {
                            render.div(fomantic.ui.field).new {
                                FileInputBuilder(input, fileObj, filesToAdd, result)(this)
                            }
                        }
                        WorkflowInputKind.IntegerInput ->
                            render.div(fomantic.ui.field).new {
                                NumberInputField(input, result)(this)
                            }
                        WorkflowInputKind.Hyperlink -> {
                            // This is a String view of the result's value, starting as "" when no
                            // value is set.
                            val valueKvar = result.propertyOrDefault(WorkflowInputResult::value, "")
                            // A random suffix keeps element ids apart when several hyperlink
                            // inputs are on the page. The same uid names the hidden input
                            // ("$uid-qr") and is passed to the row creator.
                            val uid = "hl_${Random.nextInt(Int.MAX_VALUE)}"
                            val scanQrTitle = render.i18n("ui.forms.documentForms.hyperlink.scanQrTitle", "QR-Code scannen")
                            val closeLabel = render.i18n("ui.forms.documentForms.hyperlink.scanQrClose", "Schließen")
                            // Hidden input bound to the hyperlink value
                            val qrBridge = render.input(InputType.hidden, attributes = mapOf("id" to "$uid-qr"))
                            qrBridge.value = valueKvar
                            render.div(fomantic.ui.field).new {
                                WorkflowInputRowCreator(input, valueKvar, scanQrTitle, uid, closeLabel)(this)
                            }
                        }
                        WorkflowInputKind.Sign -> {
                            render.div(fomantic.ui.field).new {
                                NameAndDescriptionParagraph(input)(this)
                            }


                            // One signature pad, with the optional background image and a fixed
                            // pen colour, is shared by the draw block and the form builder. Both
                            // therefore work on the same drawing.
                            val sigPad = render.inputSignatureElement(input.options?.signInputOptions?.backgroundImage, "#002a7e")
                            render.div(fomantic.ui.field).new {
                                SignatureDrawBlock(sigPad)(this)
                            }
                            render.div(fomantic.ui.field).new {
                                SignDocumentFormBuilder(doc, fileObj, formCtrl, signFile, sigPad)(this)
                            }

                            // Name input when not logged in
                            if (render.browser.authenticatedUser == null) {
                                // The anonymous name field is added only when no user is
                                // authenticated in this browser session.
                                render.div(fomantic.ui.field).new {
                                    AnonymousNameFormBuilder(anonymousSignerName, anonymousNameInputId)(this)
                                }
                            }
                        }
                        else -> {}
                    }
                    // The result KVar is returned as the mapped element for this input.
                    result
                }
                // An empty fixed-height block that leaves space below the last input.
                render.div(mapOf("style" to "height: 4rem;"))
            }
            DocumentSignState.INSERT_SIGN -> {
                render.p().new {
                    SignPositionHint(this)
                }

                // Re-rendered each time documentImageData changes, and the block receives the
                // current value, which may be null.
                render.render(documentImageData) {
                    SignatureRenderBlock(role, signFile)(this, it)
                }
            }
        }
    }
}
