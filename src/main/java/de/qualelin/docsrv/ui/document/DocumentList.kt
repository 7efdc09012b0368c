/*
 * Builds the searchable document list and the background work behind it. The table renders from a
 * documents KVar. The search input writes into a SearchFilter KVar through SearchText, and
 * SearchQueryListener passes each change to a debounced DebouncedDocumentSearch, which reloads the
 * documents from the database. DocumentListListener reacts to a new list by keeping the preview
 * selection and restarting the validation warm-up. Rows and details are built by small function
 * classes, and all delayed work runs on documentPreviewListScope.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.PageArea
import de.qualelin.docsrv.ui.formInput
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.html.events.MouseEvent
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.ReversibleFunction
import kweb.state.render
import kweb.tr
import org.bson.conversions.Bson
import org.litote.kmongo.descending
import org.litote.kmongo.or
import org.litote.kmongo.regex
import unnamed.SearchFilter

/** Where the document list's background work (search, validation warm-up) runs. */
internal val documentPreviewListScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/** Shows the import progress while an import runs. */
@Suppress("UNUSED_PARAMETER")
internal fun ElementCreator<*>.importBanner(
    isImportRunning: KVar<Boolean>,
    pageArea: PageArea,
    documents: KVar<List<Document>>,
    documentToPreview: KVar<Document?>,
    importProgress: KVar<Pair<Int, Int>>,
) {
    // The banner exists only while an import runs; progress renders separately inside it, so a
    // progress change redraws only the text.
    render(isImportRunning) { running ->
        if (running) div(mapOf("class" to "ui info message")).new {
            // Placeholders are filled by plain replace; for example, done 3 and total 10 turn
            // "{done} von {total}" into "3 von 10".
            render(importProgress) { (done, total) -> text(i18n("ui.document.importBanner.progress", "Import läuft: {done} von {total}").replace("{done}", "$done").replace("{total}", "$total")) }
        }
    }
}

/**
 * The mobile and desktop lists differ only in the table's Fomantic classes.
 */
internal fun ElementCreator<*>.mobileDocumentList(documents: KVar<List<Document>>, documentToPreview: KVar<Document?>, searchQuery: KVar<SearchFilter>) =
    documentList(documents, documentToPreview, searchQuery, "ui unstackable selectable table")

internal fun ElementCreator<*>.desktopDocumentList(documents: KVar<List<Document>>, documentToPreview: KVar<Document?>, searchQuery: KVar<SearchFilter>) =
    documentList(documents, documentToPreview, searchQuery, "ui selectable celled table")

private fun ElementCreator<*>.documentList(documents: KVar<List<Document>>, documentToPreview: KVar<Document?>, searchQuery: KVar<SearchFilter>, tableClasses: String) {
    div(fomantic.ui.form).new {
        // searchQuery.map gives a two-way String view, and typing calls reverse, which builds a
        // new SearchFilter from the text.
        formInput(placeholder = i18n("ui.document.documentList.search", "Suchen …"), boundTo = searchQuery.map(SearchText))
    }
    // Each new documents value rebuilds the whole table.
    render(documents) { docs ->
        element("table", mapOf("class" to tableClasses)).new {
            element("tbody").new {
                docs.forEach { doc ->
                    tr().new(receiver = DocumentRow({ documentToPreview.value = it }, doc, SignatureValidationCache.get(doc._id ?: "")))
                }
            }
        }
    }
}

/**
 * The forward direction keeps only the query text; reverse ignores the original filter and builds
 * a SearchFilter from the text alone.
 */
private object SearchText : ReversibleFunction<SearchFilter, String>("searchText") {
    override fun invoke(from: SearchFilter) = from.query
    override fun reverse(original: SearchFilter, change: String) = SearchFilter(change)
}

/**
 * Holds one row's document so that a click selects it; the mouse event's details are not read.
 */
internal class DocumentClickHandler(private val onDocumentClick: (Document) -> Unit, private val document: Document) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent) = onDocumentClick(document)
}

/** The row's second line: when the document was added and how many signatures it has. */
internal class DocumentDetails(private val document: Document) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        // A missing created time leaves the part before the dot empty, and a null signature list
        // counts as 0.
        val created = document.created?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) ?: ""
        val signatures = creator.i18n("ui.document.documentList.signatures", "{count} Signaturen").replace("{count}", "${document.signatures.orEmpty().size}")
        creator.div(mapOf("style" to "color: #999; font-size: 0.85em;")).text("$created · $signatures")
    }
}

/** Keeps the selected document in the new list (else the first) and restarts the validation warm-up. */
internal class DocumentListListener(
    private val creator: ElementCreator<*>,
    private val documentToPreview: KVar<Document?>,
    private val validationWarmupGeneration: Ref.IntRef,
) : (List<Document>, List<Document>) -> Unit {
    override fun invoke(old: List<Document>, new: List<Document>) {
        // The id is read before the selection changes. Matching by id keeps the same document
        // selected even when the new list holds fresh objects. If that document is gone, the first
        // one is chosen, and an empty list gives null.
        val selectedId = documentToPreview.value?._id
        documentToPreview.value = new.find { it._id == selectedId } ?: new.firstOrNull()
        // Ref.IntRef is a mutable holder passed by reference, so every call works on the same
        // counter.
        HandleDocumentPreviewList.scheduleValidationWarmup(validationWarmupGeneration, creator, new)
    }
}

/** Runs [action] with the last value once no new value came for [delay] ms. */
internal fun <T> debounce(delay: Long, action: (T) -> Unit): (T) -> Unit {
    // Each returned function keeps its own job, and every call cancels the pending run, so only
    // the last value within the delay reaches action. For example, with 300 ms and inputs at 0,
    // 100 and 200 ms, action runs once, with the third value, at about 500 ms.
    var job: Job? = null
    return { value ->
        job?.cancel()
        job = documentPreviewListScope.launch {
            kotlinx.coroutines.delay(delay)
            // action runs on Dispatchers.Default, not on the caller's thread.
            action(value)
        }
    }
}

/**
 * Only the new filter is passed on, so each change restarts the debounce wait.
 */
internal class SearchQueryListener(private val debouncedSearch: (SearchFilter) -> Unit) : (SearchFilter, SearchFilter) -> Unit {
    override fun invoke(old: SearchFilter, new: SearchFilter) = debouncedSearch(new)
}

/** Loads the newest 100 documents whose file name or full text contains the query. */
internal class DebouncedDocumentSearch(private val documents: KVar<List<Document>>, private val creator: ElementCreator<*>) : (SearchFilter) -> Unit {
    override fun invoke(filter: SearchFilter) {
        // The text is trimmed and regex-escaped so it matches literally; for example, "a.b" finds
        // names containing "a.b" but not "axb".
        val query = Regex.escape(filter.query.trim())
        // Both regexes use option i, so matching ignores case.
        val bson: Bson = or(Document::originalFileName.regex(query, "i"), Document::fullText.regex(query, "i"))
        // Results are sorted newest first by created and capped at SIDEBAR_MAX_DOCUMENTS. The
        // query runs on the debounce coroutine, and setting documents re-renders the list.
        documents.value = creator.db().documents.find(bson).sort(descending(Document::created)).limit(SIDEBAR_MAX_DOCUMENTS).toList()
    }
}
