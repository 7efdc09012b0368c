/*
 * Renders a file upload field; when a file is picked, it parses the data URL into fileObj, saves
 * that to the files collection, queues it in filesToAdd and writes its id to result.fileId.
 * fileObj's value is mutated in place, not replaced.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.fileInput
import de.qualelin.lib.toSha1HexString
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.span
import kweb.state.KVar
import org.litote.kmongo.save

class FileInputBuilder(private val input: WorkflowInput, private val fileObj: KVar<FileData>, private val filesToAdd: MutableList<FileData>,
                       private val result: KVar<WorkflowInputResult>) : ((ElementCreator<DivElement>)->Unit) {
    override fun invoke(creator: ElementCreator<DivElement>) {
        with (creator) {
            label().text(input.name ?: "")
            span().text(input.description ?: "")

            val inputField = fileInput(null, "", false, KVar(""))
            inputField.onFileSelect {
                inputField.retrieveFile { file ->
                    val (contentType, content) = file.base64Content.removePrefix("data:").split(";base64,")

                    // The id is the SHA-1 hex of the base64 text, so identical payloads get the
                    // same id.
                    fileObj.value._id = content.toSha1HexString()
                    fileObj.value.name = file.fileName
                    fileObj.value.base64Content = content
                    fileObj.value.contentType = contentType

                    db().files.save(fileObj.value)
                    filesToAdd.add(fileObj.value)

                    result.value.fileId = fileObj.value._id
                }
            }
        }
    }
}
