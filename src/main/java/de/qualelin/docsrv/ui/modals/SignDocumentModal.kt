/*
 * Builds the multi-step "sign document" modal. Its footer buttons move a shared step state and
 * raise submit flags, and `documentSignForm` in the body reads the same reactive values. The step
 * state decides which footer buttons show: back, next/submit, or final submit. `nextState` and
 * `prevState` compute the transitions between steps. When the modal closes, a listener resets
 * every shared value, so each opening starts again at `GENERAL_DATA`.
 */
package de.qualelin.docsrv.ui.modals

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.requiresSignPlacement
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.docsrv.ui.buttonWithAsyncLoader
import de.qualelin.docsrv.ui.forms.DocumentSignState
import de.qualelin.docsrv.ui.forms.documentSignForm
import de.qualelin.docsrv.ui.modalWithActions
import de.qualelin.lib.model.PrivatePublicKeyPair
import kweb.ElementCreator
import kweb.div
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render

/**
 * Forward transition: `GENERAL_DATA` and `SIGN` both lead to `INSERT_SIGN`. Any other state is
 * returned unchanged, so calling this on `INSERT_SIGN` does nothing.
 */
fun nextState(current: DocumentSignState): DocumentSignState {
    return when (current) {
        DocumentSignState.GENERAL_DATA -> DocumentSignState.INSERT_SIGN
        DocumentSignState.SIGN -> DocumentSignState.INSERT_SIGN
        else -> current
    }
}

/**
 * Backward transition: `SIGN` and `INSERT_SIGN` both return to `GENERAL_DATA`. Every other state,
 * including `GENERAL_DATA` itself, is returned unchanged.
 */
fun prevState(current: DocumentSignState): DocumentSignState {
    return when (current) {
        DocumentSignState.SIGN -> DocumentSignState.GENERAL_DATA
        DocumentSignState.INSERT_SIGN -> DocumentSignState.GENERAL_DATA
        else -> current
    }
}

/**
 * Returns the modal without opening it. `reloadAfterSign`, `mirrorToRemote` and `onSignFunc` are
 * not used here; they are passed straight through to `documentSignForm`.
 */
fun ElementCreator<*>.signDocumentModal(
    doc: Document,
    reloadAfterSign: Boolean = true,
    mirrorToRemote: Boolean = true,
    onSignFunc: (document: Document, signature: Signature) -> Unit = { _, _ -> }
): ModalView {

    // The current step, shared by the footer renderers and the form. It starts at `GENERAL_DATA`,
    // and the close listener sets it back there.
    val state = KVar(DocumentSignState.GENERAL_DATA)
    // The footer buttons only ever set these two flags to true. Both are handed to
    // `documentSignForm`, and the close listener sets them back to false.
    val submitFlag = KVar(false)
    val submitFinalFlag = KVar(false)
    val role = KVar<WorkflowAction?>(null)
    val key = KVar<PrivatePublicKeyPair?>(null)
    // A non-null value shows a red prompt label in the footer. The cancel and back buttons clear
    // it, so a stale message does not carry over to another step.
    val footerValidationMessage = KVar<String?>(null)
    val filesToAdd = mutableListOf<FileData>()

    val modal =
        modalWithActions(
            i18n(
                "ui.modals.signDocumentModal.title",
                "Dokument signieren"
            ),
            false,
            listOf(
                { modal -> buttonWithAsyncLoader(
                    i18n("ui.modals.signDocumentModal.action.cancel", "Abbrechen"),
                    fomantic.ui.basic.negative.button,
                    dimmer = true
                ) { done -> modal.close(); footerValidationMessage.value = null; done() } },
                { _ ->
                    footerValidationMessage.render { validationMessage ->
                        when (validationMessage) {
                            // With no message, an empty text node is rendered in place of the
                            // label.
                            null -> text("")
                            else -> div {
                                classes("ui pointing prompt red label")
                                text(validationMessage)
                            }
                        }
                    }
                },
                { _ ->
                    state.render { s ->
                        when (s) {
                            // No back button on the first step, since `prevState` would leave
                            // `GENERAL_DATA` unchanged.
                            DocumentSignState.GENERAL_DATA -> null
                            else -> buttonWithAsyncLoader(
                                i18n(
                                    "ui.modals.signDocumentModal.action.back",
                                    "Zurück"
                                ),
                                fomantic.ui.basic.button,
                                dimmer = true
                            ) { done -> state.value = prevState(s); footerValidationMessage.value = null; done() }
                        }
                    }
                }, { _ ->
                    state.render { s ->
                        when (s) {
                            // Hidden on `INSERT_SIGN`; the final submit button below takes its
                            // place there.
                            DocumentSignState.INSERT_SIGN -> null
                            else -> role.render { r ->
                                buttonWithAsyncLoader(
                                    when (requiresSignPlacement(r)) {
                                        // `requiresSignPlacement(r)` decides both the label and
                                        // the style. When true, the button reads as a plain next
                                        // button. When false, it is a primary submit button.
                                        // Because it sits inside `role.render`, it is rebuilt
                                        // whenever the selected role changes.
                                        true -> i18n(
                                            "ui.modals.signDocumentModal.action.next",
                                            "Weiter"
                                        )
                                        false -> i18n(
                                            "ui.modals.signDocumentModal.action.submit",
                                            "Übernehmen"
                                        )
                                    }, when (requiresSignPlacement(r)) {
                                        true -> fomantic.ui.button
                                        false -> fomantic.ui.primary.button
                                    }, dimmer = true
                                ) { done ->
                                    when (s == DocumentSignState.GENERAL_DATA || s == DocumentSignState.SIGN) {
                                        // On `GENERAL_DATA` or `SIGN`, the click does not change
                                        // the step itself; it only raises `submitFlag`.
                                        true -> {
                                            submitFlag.value = true
                                        }
                                        // Only states other than `GENERAL_DATA`, `SIGN` and
                                        // `INSERT_SIGN` reach this branch and move on through
                                        // `nextState`.
                                        false -> state.value = nextState(s)
                                    }
                                    // `done()` runs after either branch, which ends the button's
                                    // loading state.
                                    done()
                                }
                            }
                        }
                    }
                }, { _ ->
                    state.render {
                        when (it) {
                            // Shown only on `INSERT_SIGN`. It raises `submitFinalFlag` rather than
                            // changing the step.
                            DocumentSignState.INSERT_SIGN -> buttonWithAsyncLoader(
                                i18n(
                                    "ui.modals.signDocumentModal.action.submit",
                                    "Übernehmen"
                                ),
                                fomantic.ui.primary.button,
                                dimmer = true
                            ) { done ->
                                submitFinalFlag.value = true
                                done()
                            }
                            else -> null
                        }
                    }
                }
            )
        ) { modal ->
            documentSignForm(
                doc,
                modal,
                state,
                submitFlag,
                submitFinalFlag,
                role,
                key,
                footerValidationMessage,
                reloadAfterSign,
                mirrorToRemote,
                onSignFunc
            )
        }

    // Runs on every open/close change but acts only on close. It restores each shared value to its
    // initial state.
    modal.isOpen.addListener { _, isOpen ->
        if (!isOpen) {
            state.value = DocumentSignState.GENERAL_DATA
            submitFlag.value = false
            submitFinalFlag.value = false
            footerValidationMessage.value = null
            role.value = null
            key.value = null
            filesToAdd.clear()
        }
    }

    return modal
}
