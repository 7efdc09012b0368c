/*
 * Turns a list of PDF form fields into input columns, deriving a readable label from each
 * qualified name and taking the field's KVar from the shared inputData map, so entered values stay
 * reachable through that map.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.FormControl

import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.logger
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

import org.apache.pdfbox.pdmodel.interactive.form.PDField

class DocumentFieldsBlock(
        private val fields: List<PDField>,
        private val inputData: MutableMap<String, KVar<String>>,
        private val form: FormControl
) : Function1<ElementCreator<DivElement>, Unit> {
    override fun invoke(parent: ElementCreator<DivElement>) {
        fields.forEach { field ->
            logger.info("Field is of type ${field.fieldType}")

            val technicalLabel = field.fullyQualifiedName
            // Keeps the last dot-separated segment, turns underscores and hyphens into spaces and
            // capitalises the first letter, so "person.first_name" gives "First name"; if nothing
            // is left, as with "a._", the full name is used and becomes "A._".
            val displayLabel =
                    technicalLabel
                            .substringAfterLast('.')
                            .replace('_', ' ')
                            .replace('-', ' ')
                            .trim()
                            .ifBlank { technicalLabel }
                            .replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

            // Fields with the same qualified name share one KVar, and an entry already in the map
            // keeps its value.
            val boundKv = inputData.getOrPut(technicalLabel) { KVar("") }

            parent.div(fomantic.ui.column).new(null, DocumentFieldInputBlock(displayLabel, technicalLabel, field, boundKv, form))
        }
    }
}
