/*
 * Runs the add-document page as a three-step flow held in one state KVar. In the upload step the
 * user picks a PDF, whose content, name and AcroForm fields are read at once, then fills in the
 * name and fields and picks a doctag size. Weiter moves on only when the form is valid and a file
 * has been read. The placing step rebuilds the doctag canvas for the chosen size. Entering the
 * save step stores the file and document through a state listener and sends the browser back to
 * the list.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.fromDataUrl
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.buttonWithAsyncLoader
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.docsrv.ui.fileInput
import de.qualelin.docsrv.ui.navigateTo
import de.qualelin.docsrv.ui.pageHeader
import de.qualelin.docsrv.ui.with
import de.qualelin.lib.toSha1HexString
import java.time.ZonedDateTime
import java.util.Base64
import kweb.ElementCreator
import kweb.div
import kweb.h4
import kweb.label
import kweb.logger
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.interactive.form.PDField
import org.apache.pdfbox.text.PDFTextStripper
import org.litote.kmongo.save

/** The steps of adding a document: upload and fill in, place the doctag, save. */
enum class DocumentAddState { UPLOAD, PLACE_DOCTAG, SAVE }

/** The add-document page: a PDF, its name and form fields, then the doctag placed on its first page. */
fun ElementCreator<*>.documentAddForm() {
    pageHeader(this)
    val state = KVar(DocumentAddState.UPLOAD)
    val form = FormControl()
    // One FileData object is shared by all steps, filled in place by the upload callback and
    // stored later by saveNewDocument.
    val fileObj = FileData(contentType = "application/pdf")
    val customDocumentName = KVar("")
    // Starts at 4.29, one of the dropdown's options below.
    val sizeSelection = KVar("4.29")
    val document = KVar(Document())
    // fieldResult wraps this same mutable map, which is also passed to DocumentFieldsBlock, so
    // entries put into inputData are visible through fieldResult without a new value being set.
    val inputData = mutableMapOf<String, KVar<String>>()
    val fieldResult = KVar<Map<String, KVar<String>>>(inputData)
    val fields = KVar<List<PDField>>(emptyList())
    // The database context is taken once here, so the state listener below can use it.
    val db = db()
    // Saving happens when the state changes to SAVE, in this listener rather than in the render,
    // and navigation to the list follows right after. saveNewDocument reads document.value's url,
    // so the url must be set before SAVE is reached.
    state.addListener { _, new -> if (new == DocumentAddState.SAVE) saveNewDocument(db, fileObj, document.value, customDocumentName.value).also { browser.navigateTo("/") } }

    div(fomantic.ui.main.container).new {
        h4(fomantic.ui.header).i18nText("ui.forms.documentForms.documentAddForm.title", "Dokument hinzufügen")
        render(state) { currentState ->
            when (currentState) {
                DocumentAddState.UPLOAD -> div(fomantic.ui.form).new {
                    val upload = fileInput(i18n("ui.forms.documentForms.documentAddForm.fileLabel", "PDF-Datei"), "application/pdf", true, KVar(""))
                    upload.input.with(form)
                    upload.onFileSelect {
                        // The file arrives from the browser as a data URL, and fromDataUrl splits
                        // off the base64 content that is kept.
                        upload.retrieveFile { file ->
                            val (_, content) = fromDataUrl(file.base64Content)
                            fileObj.name = file.fileName
                            fileObj.base64Content = content
                            // Only a trailing ".pdf" is removed, and the match is case-sensitive,
                            // so "Vertrag.PDF" keeps its suffix.
                            customDocumentName.value = file.fileName?.removeSuffix(".pdf") ?: ""
                            // The PDF is parsed once to list its form fields, and use closes it
                            // afterwards; a PDF without an AcroForm gives no fields.
                            fields.value = Loader.loadPDF(Base64.getDecoder().decode(content)).use { it.documentCatalog.acroForm?.fieldTree?.toList() ?: emptyList() }
                        }
                    }
                    div().new { DocumentNameFormInput(customDocumentName)(this).with(form) }
                    // Fields without a field type are left out before the grid is built.
                    render(fields) { pdfFields -> div(fomantic.ui.two.column.grid).new(receiver = DocumentFieldsBlock(pdfFields.filter { it.fieldType != null }, inputData, form)) }
                    div(fomantic.field).new {
                        label().i18nText("ui.forms.documentForms.documentAddForm.doctagSize", "Größe des Doctags (cm)")
                        // Option labels and values are the same strings.
                        dropdown(listOf("2.5", "3.5", "4.29", "5.5").associateWith { it }, sizeSelection)
                    }
                    buttonWithAsyncLoader(i18n("ui.forms.documentForms.documentAddForm.next", "Weiter"), fomantic.ui.primary.button) { done ->
                        if (form.isValid && fileObj.base64Content != null) state.value = DocumentAddState.PLACE_DOCTAG
                        done()
                    }
                    render(form.errors) { errors -> errors.forEach { p(fomantic.ui.red.text).text(it) } }
                }
                // Every size change rebuilds the placement view for the new size.
                DocumentAddState.PLACE_DOCTAG -> render(sizeSelection) { DocumentAddRender(fileObj, sizeSelection, document, state, fieldResult)(this, it) }
                DocumentAddState.SAVE -> p().i18nText("ui.forms.documentForms.documentAddForm.saving", "Wird gespeichert …")
            }
        }
    }
}

/** Stores the stamped PDF and the new document, with the full text for search and the default workflow. */
internal fun saveNewDocument(db: DbContext, file: FileData, document: Document, name: String): Document {
    // Content is required. The file id is its SHA-1 hex, so saving the same PDF again writes to
    // the same file record.
    val content = file.base64Content!!
    file._id = content.toSha1HexString()
    db.files.save(file)
    document.apply {
        // The document id is the last path segment of its url, so ".../d/abc" gives "abc" and the
        // doctag URL and the id agree.
        _id = url!!.substringAfterLast('/')
        originalFileName = "$name.pdf"
        attachmentId = file._id
        created = ZonedDateTime.now()
        fullText = extractFullText(content)
        // Sets the current default workflow on the document at save time.
        workflow = db.currentConfig.defaultWorkflow
    }
    db.documents.save(document)
    return document
}

/** The PDF's text; an empty text, and the log message, when none can be extracted. */
internal fun extractFullText(base64Pdf: String): String = try {
    // Text that is only whitespace counts as empty and is logged like a failure. Any exception
    // while loading or stripping the PDF is logged with its cause. Both cases return an empty
    // string.
    Loader.loadPDF(Base64.getDecoder().decode(base64Pdf)).use { PDFTextStripper().getText(it) }.trim()
        .ifEmpty { "".also { logger.warn(ExtractionErrorMessage().toString()) } }
} catch (e: Exception) {
    logger.warn(ExtractionErrorMessage().toString(), e)
    ""
}
