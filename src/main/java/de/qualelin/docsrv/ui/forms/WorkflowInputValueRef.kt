package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult
import kotlin.reflect.KMutableProperty1

/** Veraenderbare Referenz auf WorkflowInputResult.value. */
internal val workflowInputValueRef: KMutableProperty1<WorkflowInputResult, String?> = WorkflowInputResult::value
