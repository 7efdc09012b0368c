/*
 * Data classes for a workflow as stored with the config and with documents and as read from
 * workflow.json through Gson. Each action is a role with the inputs it fills in. Translations are
 * maps keyed by language code, read through getForLocale.
 */
package de.qualelin.docsrv.model

/** The roles a document is signed in, and what each role has to fill in. */
data class Workflow(
    var name: String? = null,
    var actions: List<WorkflowAction>? = null,
)

/**
 * Fields left out of the JSON keep these defaults, so an action without inputs has a null list.
 */
data class WorkflowAction(
    var role: String = "",
    var roleTranslations: Map<String, String>? = null,
    var inputs: List<WorkflowInput>? = null,
    var ledgerContext: Boolean? = null,
    var permissions: WorkflowActionPermissions? = null,
)

data class WorkflowActionPermissions(
    var instancesThatAreAllowedToSign: List<String>? = null,
)

/**
 * An input whose kind is not given is a plain text input.
 */
data class WorkflowInput(
    var name: String = "",
    var kind: WorkflowInputKind = WorkflowInputKind.TextInput,
    var description: String? = null,
    var nameTranslations: Map<String, String>? = null,
    var descriptionTranslations: Map<String, String>? = null,
    var options: WorkflowInputOptions? = null,
)

data class WorkflowInputOptions(
    var selectOptions: List<String>? = null,
    var signInputOptions: SignInputOptions? = null,
)

data class SignInputOptions(
    var backgroundImage: String? = null,
)

/**
 * requiresSignPlacement treats Sign and SketchField alike.
 */
enum class WorkflowInputKind { TextInput, SelectFromList, ReceiptMail, Checkbox, FileInput, IntegerInput, Hyperlink, Sign, SketchField }

/** What a signer entered for one input; a file upload keeps only the file's id. */
data class WorkflowInputResult(
    var name: String? = null,
    var value: String? = null,
    var fileId: String? = null,
)

/** A role with a sign pad or a sketch pad places its drawing on the page before signing. */
fun requiresSignPlacement(role: WorkflowAction?): Boolean =
    role?.inputs.orEmpty().any { it.kind == WorkflowInputKind.Sign || it.kind == WorkflowInputKind.SketchField }
