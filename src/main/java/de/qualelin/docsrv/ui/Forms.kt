/*
 * Builds Fomantic UI form inputs on Kweb and ties them to KVar state. FormControl collects
 * validations and submit actions as inputs register with it. isValid runs every check and
 * publishes the error texts and failing input ids, and submit runs the actions without validating,
 * so callers call isValid first. Each input is a labelled field whose browser value is bound both
 * ways to a KVar. File inputs read the chosen file in the browser and return it as a data URL, and
 * dropdowns and checkboxes map their KVar to and from the text the element holds.
 */
package de.qualelin.docsrv.ui

import com.google.gson.JsonElement
import de.qualelin.docsrv.i18n
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kweb.Element
import kweb.ElementCreator
import kweb.InputElement
import kweb.InputType
import kweb.div
import kweb.input
import kweb.label
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.ReversibleFunction
import kweb.util.gson

/** A form's validations (each answers an error text or null) and the actions run on submit. */
class FormControl {
    /**
     * Copy-on-write lists let inputs register while isValid or submit iterates; each entry pairs a
     * check with its input's id, or null.
     */
    private val validations = CopyOnWriteArrayList<Pair<() -> String?, String?>>()
    private val submitActions = CopyOnWriteArrayList<() -> Unit>()
    val errors = KVar<List<String>>(emptyList())
    val invalidInputElementIds = KVar<List<String>>(emptyList())

    /** Adds a validation; [inputElementId] names the input it is about. */
    fun withValidation(validation: () -> String?, inputElementId: String? = null): FormControl {
        validations += validation to inputElementId
        return this
    }

    fun withSubmitAction(action: () -> Unit): FormControl {
        submitActions += action
        return this
    }

    /** Runs every validation; [errors] and [invalidInputElementIds] then hold what failed. */
    val isValid: Boolean
        get() {
            // Every validation runs each time rather than stopping at the first failure, so two
            // blank required inputs give two messages and two ids.
            val failed = validations.mapNotNull { (validation, id) -> validation()?.let { it to id } }
            errors.value = failed.map { it.first }
            // A validation without an input id adds an error text but no id.
            invalidInputElementIds.value = failed.mapNotNull { it.second }
            return failed.isEmpty()
        }

    /**
     * The actions run in registration order.
     */
    fun submit() = submitActions.forEach { it() }
}

/** An input in a Fomantic field; a required one adds its check to the form it is used [with]. */
class BasicFormInput(val inputElement: InputElement, val required: Boolean, internal val requiredMessage: String)

fun BasicFormInput.with(form: FormControl): BasicFormInput {
    /**
     * The check reads the value when it runs, so it sees what the user typed, and whitespace alone
     * counts as blank.
     */
    if (required) form.withValidation({ if (inputElement.value.value.isBlank()) requiredMessage else null }, inputElement.id)
    return this
}

/**
 * Without boundTo a fresh KVar holding value is bound, and the typed text is then reachable only
 * through the returned inputElement.
 */
fun ElementCreator<*>.formInput(
    label: String? = null,
    placeholder: String = "",
    required: Boolean = false,
    boundTo: KVar<String>? = null,
    value: String = "",
    isError: Boolean = false,
    id: String? = null,
    inputType: InputType = InputType.text,
): BasicFormInput = field(label, required, isError) {
    input(inputType, mapOf("placeholder" to placeholder, "id" to id))
}.bind(boundTo ?: KVar(value), required)

fun ElementCreator<*>.textAreaInput(
    label: String? = null,
    value: String = "",
    isError: Boolean = false,
    boundTo: KVar<String>? = null,
    rows: Int = 3,
): BasicFormInput = field(label, false, isError) {
    // The textarea is made as an InputElement so that it binds to a KVar like the other inputs,
    // and it is never required.
    add(InputElement(browser, "textarea"), mapOf("rows" to rows))
}.bind(boundTo ?: KVar(value), false)

private fun ElementCreator<*>.field(label: String?, required: Boolean, isError: Boolean, input: ElementCreator<*>.() -> InputElement): Pair<Element, InputElement> {
    val field = div(fomantic.field)
    // These Fomantic classes show the field as required or in error.
    if (required) field.classes("required")
    if (isError) field.classes("error")
    // The label, when one is given, comes before the input inside the field div.
    return field to field.new {
        label?.let { label().text(it) }
        input()
    }
}

private fun Pair<Element, InputElement>.bind(kvar: KVar<String>, required: Boolean): BasicFormInput {
    // Assigning the KVar binds the element's value both ways.
    second.value = kvar
    // The message is looked up for every input, required or not, with a German default text.
    val message = ElementCreator(first).i18n("ui.forms.requiredField", "Bitte füllen Sie dieses Feld aus")
    return BasicFormInput(second, required, message)
}

/** A file chosen in the browser: its name and its content as a data URL. */
data class UploadedFile(val fileName: String? = null, val base64Content: String = "")

class FileFormInput(val input: BasicFormInput) {
    /** [handler] runs whenever the user picks a file. */
    fun onFileSelect(handler: () -> Unit) {
        // Only a change to a non-empty value calls the handler; clearing the input does not.
        input.inputElement.value.addListener { _, new -> if (new.isNotEmpty()) handler() }
    }

    /** Reads the picked file in the browser and hands it to [handler]. */
    fun retrieveFile(handler: (UploadedFile) -> Unit) {
        // The random id routes the browser's reply to this callback.
        val callbackId = Random.nextInt()
        // The script reads the first chosen file; readAsDataURL gives data:type;base64,content,
        // which fromDataUrl can split.
        input.inputElement.browser.executeWithCallback(
            """(function() {
                var file = document.getElementById('${input.inputElement.id}').files[0];
                var reader = new FileReader();
                reader.onload = function() { callbackWs($callbackId, {fileName: file.name, base64Content: reader.result}); };
                reader.readAsDataURL(file);
            })();""",
            callbackId,
        ) { handler(gson.fromJson(it as JsonElement, UploadedFile::class.java)) }
    }
}

fun ElementCreator<*>.fileInput(label: String?, accept: String, required: Boolean, boundTo: KVar<String>): FileFormInput {
    val input = formInput(label, "", required, boundTo, inputType = InputType.file)
    // With an empty accept string the attribute is left off, so any file type can be picked.
    if (accept.isNotEmpty()) input.inputElement.setAttributeRaw("accept", accept)
    return FileFormInput(input)
}

/** A select box; [onSelect] handlers run when the user picks an option. */
class Dropdown(private val select: InputElement, private val selected: KVar<String>) {
    fun onSelect(handler: (String?) -> Unit): Dropdown {
        // Handlers fire only when the browser's inputFromClient equals this select's id.
        selected.addListener { _, new -> if (select.browser.inputFromClient == select.id) handler(new) }
        return this
    }
}

/** [options] maps each value to its label. */
fun <T : String?> ElementCreator<*>.dropdown(options: Map<String, String>, selected: KVar<T>): Dropdown {
    val select = add(InputElement(browser, "select"), mapOf("class" to "ui dropdown"))
    select.new {
        // When the current value matches no option, an empty option is added first and selected: a
        // value "x" with options a and b gives the options "", a and b, and a null value counts as
        // empty text.
        if ((selected.value ?: "") !in options.keys) element("option", mapOf("value" to "", "selected" to "")).text("")
        // Only the option equal to the current value gets the selected attribute; the others get
        // null for it.
        options.forEach { (value, text) ->
            element("option", mapOf("value" to value, "selected" to if (value == selected.value) "" else null)).text(text)
        }
    }
    // null maps to empty text; going back, the text is cast to T unchecked, so picking the empty
    // option stores "" rather than null.
    val asText = selected.map(object : ReversibleFunction<T, String>("dropdown") {
        override fun invoke(from: T) = from ?: ""
        @Suppress("UNCHECKED_CAST")
        override fun reverse(original: T, change: String) = change as T
    })
    select.value = asText
    return Dropdown(select, asText)
}

fun ElementCreator<*>.checkBoxInput(label: String, checked: KVar<Boolean>): InputElement {
    // new returns the block's value, so box is the checkbox input, not the wrapping div; the
    // label's for attribute points at the input's generated id.
    val box = div(mapOf("class" to "ui checkbox")).new {
        input(InputType.checkbox).also { label(mapOf("for" to it.id)).text(label) }
    }
    // The input's value is the text "true" or "false", and any other text reads back as false.
    box.value = checked.map(object : ReversibleFunction<Boolean, String>("checked") {
        override fun invoke(from: Boolean) = from.toString()
        override fun reverse(original: Boolean, change: String) = change == "true"
    })
    return box
}
