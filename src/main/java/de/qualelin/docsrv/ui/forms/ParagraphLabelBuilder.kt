/*
 * Renders the input's name as a label and its description as a paragraph, returning the paragraph
 * element to the caller.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.label
import kweb.p

class ParagraphLabelBuilder(private val input: WorkflowInput) : ((ElementCreator<DivElement>)-> Element) {
    override fun invoke(creator: ElementCreator<DivElement>): Element {
        with(creator) {
            label().text(input.name ?: "")
            return p().text(input.description ?: "")
        }
    }
}
