/*
 * Builds Fomantic UI modal dialogs and a button with a loading state on top of kweb.
 * modalWithActions creates a page dimmer that holds the modal's header, content and action row. It
 * hands one ModalView to the content builder and to each action builder, so any of them can close
 * the dialog. ModalView keeps the dimmer's CSS in step with its isOpen KVar through a listener, so
 * opening or closing only means setting that value.
 */
package de.qualelin.docsrv.ui

import kweb.ButtonElement
import kweb.Element
import kweb.ElementCreator
import kweb.button
import kweb.div
import kweb.i
import kweb.new
import kweb.plugins.fomanticUI.FomanticUIClasses
import kweb.state.KVar

/** A modal dialog; [isOpen] follows open() and close(). */
class ModalView(private val dimmer: Element) {
    val isOpen = KVar(false)

    init {
        // The "active" and "visible" classes on the dimmer are what make the dialog show, and both
        // are added or removed together on each change of isOpen.
        isOpen.addListener { _, open -> if (open) dimmer.classes("active", "visible") else dimmer.removeClasses("active", "visible") }
    }

    fun open() { isOpen.value = true }

    fun close() { isOpen.value = false }
}

/** A modal with [title], its [content] and a row of [actions]; a [closable] one has a close icon. */
fun ElementCreator<*>.modalWithActions(
    title: String,
    closable: Boolean,
    actions: List<ElementCreator<*>.(ModalView) -> Unit>,
    content: ElementCreator<*>.(ModalView) -> Unit,
): ModalView {
    // The dimmer is created without "active visible", so a new dialog starts hidden until open()
    // is called; overflow-y lets a tall modal scroll inside the dimmer.
    val dimmer = div(mapOf("class" to "ui page dimmer modals", "style" to "overflow-y: auto;"))
    val modal = ModalView(dimmer)
    dimmer.new {
        // The inner modal always carries "active visible", so showing and hiding depend on the
        // dimmer's classes alone.
        div(mapOf("class" to "ui modal active visible", "style" to "position: relative; margin: 3em auto;")).new {
            // The close icon only sets isOpen to false and the elements stay in the page, so the
            // same ModalView can be opened again.
            if (closable) i(mapOf("class" to "close icon")).on.click { modal.close() }
            div(mapOf("class" to "header")).text(title)
            div(mapOf("class" to "content")).new { content(modal) }
            // Actions render in list order, and each gets the same ModalView as the content.
            div(mapOf("class" to "actions")).new { actions.forEach { it(modal) } }
        }
    }
    return modal
}

/** A button that shows a loader from the click until its handler calls done(); with [dimmer] it is disabled meanwhile. */
fun ElementCreator<*>.buttonWithAsyncLoader(
    label: String,
    classes: FomanticUIClasses,
    dimmer: Boolean = false,
    onClick: (done: () -> Unit) -> Unit,
): ButtonElement {
    val button = button(classes)
    button.text(label)
    button.on.click {
        // The loading class is set before the handler runs and is removed only when onClick calls
        // done, which may happen later from another callback.
        button.classes("loading")
        if (dimmer) button.classes("disabled")
        onClick { button.removeClasses("loading", "disabled") }
    }
    return button
}
