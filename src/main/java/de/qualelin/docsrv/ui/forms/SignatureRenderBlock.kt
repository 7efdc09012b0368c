/*
 * Chooses the sign modal's preview content on each call. While data is null it shows a centred
 * inline loader with a preparing message. Otherwise it calls a draw helper with the file and image
 * URL from the pair. The role's first input kind picks the helper, and signFile is read at call
 * time.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.sessionLanguage
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

/**
 * Render-Dispatch fuer die Signatur-Vorschau im Sign-Modal. Bei null-Daten
 * eine "Vorschau wird vorbereitet..."-Platzhalter-Box, sonst wird je nach Input-Kind
 * die "sketch"-Variante ([drawSketchElement]) oder die generische
 * Sign-Variante ([drawSignElement]) gerendert.
 */
internal class SignatureRenderBlock(
    private val role: KVar<WorkflowAction?>,
    private val signFile: KVar<FileData>,
) : (ElementCreator<Element>, Pair<FileData, String>?) -> Unit {
    override fun invoke(render: ElementCreator<Element>, data: Pair<FileData, String>?) {
        if (data == null) {
            render.div().apply {
                setAttributeRaw(
                    "style",
                    "display: flex; flex-direction: column; align-items: center; " +
                        "justify-content: center; padding: 4em 0; gap: 1.5em;",
                )
            }.new {
                div(fomantic.ui.active.inline.loader)
                p().i18nText(
                    "ui.modals.signDocumentModal.preparingPreview",
                    "Vorschau wird vorbereitet...",
                )
            }
        } else {
            val (latestFile, imgUrl) = data
            // Only the first input is checked. A null role, null inputs or an empty list yield
            // null, which takes the else branch.
            val inputKind = role.value?.inputs?.firstOrNull()?.kind
            if (inputKind == WorkflowInputKind.SketchField) {
                drawSketchElement(render, latestFile, signFile.value, imgUrl)
            } else {
                // The role label is looked up for the session language, with the raw role as the
                // second argument; a null result becomes an empty string.
                val roleString = role.value?.roleTranslations.getForLocale(render.browser.sessionLanguage, role.value?.role) ?: ""
                drawSignElement(render, latestFile, signFile.value, roleString, imgUrl)
            }
        }
    }
}
