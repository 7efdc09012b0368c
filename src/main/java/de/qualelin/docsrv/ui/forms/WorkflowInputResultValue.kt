/*
 * Holds a mutable property reference to the value field of WorkflowInputResult.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult
import kotlin.reflect.KMutableProperty1

private val WorkflowInputResultValue : KMutableProperty1<WorkflowInputResult, String?> = WorkflowInputResult::value
