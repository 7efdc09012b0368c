/*
 * Renders the input for one PDF form field: an optional grey caption with the technical name, then
 * a text area or a single-line text input that starts empty, is bound to boundKv and is attached
 * to form through with.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.formInput
import de.qualelin.docsrv.ui.textAreaInput
import de.qualelin.docsrv.ui.with

import kweb.DivElement
import kweb.ElementCreator
import kweb.InputType
import kweb.div
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

import org.apache.pdfbox.pdmodel.interactive.form.PDField
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField

class DocumentFieldInputBlock(
    private val displayLabel: String,
    private val technicalLabel: String,
    private val field: PDField,
    private val boundKv: KVar<String>,
    private val form: FormControl,
) : Function1<ElementCreator<DivElement>, Unit> {
    override fun invoke(fieldsContainer: ElementCreator<DivElement>) {
        // The caption appears only when the display label differs from the technical name, so a
        // field whose name already reads well gets no duplicate text.
        if (displayLabel != technicalLabel) {
            fieldsContainer.div(fomantic.ui.tiny.grey.text).text(technicalLabel)
        }

        // Only multiline text fields get a five-row text area; every other field type, including
        // non-text ones, falls through to a plain text input.
        if (field is PDTextField && field.isMultiline) {
            fieldsContainer.textAreaInput(displayLabel, value = "", isError = false, boundTo = boundKv, rows = 5).with(form)
        } else {
            fieldsContainer.formInput(displayLabel, value = "", isError = false, boundTo = boundKv, inputType = InputType.text).with(form)
        }
    }
}
