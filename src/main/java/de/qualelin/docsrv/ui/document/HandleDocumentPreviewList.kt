/*
 * Sets up the document preview page. It loads the 100 newest documents into a reactive list and
 * preselects the first one, or the last signed one named in the browser's sessionStorage. It also
 * starts signature validation for the loaded documents. Search input reaches
 * DebouncedDocumentSearch through a 500 ms debounce. All shared KVars go to the grid that draws
 * the page. Warmup rounds share a generation counter, so a newer round stops an older round's
 * background batches.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import de.qualelin.docsrv.ui.pageHeader
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import org.litote.kmongo.descending
import unnamed.SearchFilter

// Maximum documents loaded for the sidebar
internal const val SIDEBAR_MAX_DOCUMENTS = 100

// Preload signature validation for this many docs when page opens; next docs in background in batches, 350ms apart.
private const val VALIDATION_WARMUP_FIRST_BATCH = 20
private const val VALIDATION_WARMUP_DELAY_MS = 350L

internal object HandleDocumentPreviewList : (ElementCreator<*>) -> Unit {
    override fun invoke(creator: ElementCreator<*>) {
        val documents = KVar(
            creator.db().documents
                .find()
                .limit(SIDEBAR_MAX_DOCUMENTS)
                .sort(descending(Document::created))
                .toList()
        )
        val searchQuery = KVar(SearchFilter(""))
        val isImportRunning = KVar(false)
        val importProgress = KVar(Pair(0, 0))

        val documentToPreview = KVar<Document?>(documents.value.firstOrNull())
        // This counter is shared by all warmup rounds of this page. The list listener receives the
        // same ref.
        val validationWarmupGeneration = Ref.IntRef()

        // sessionStorage prüfen und zuletzt signiertes Dokument gezielt auswählen
        selectLastSignedDocIfPresent(creator, documentToPreview, documents.value)

        // Preload signature validation for first N docs; rest in background
        scheduleValidationWarmup(validationWarmupGeneration, creator, documents.value)

        documents.addListener(DocumentListListener(creator, documentToPreview, validationWarmupGeneration))

        val pageArea = pageHeader(creator)

        val selectedSignature = KVar<Int?>(null)
        val activePreviewPage = KVar(DocumentViewActiveItem.PREVIEW)

        val debouncedSearch = debounce<SearchFilter>(
            delay = 500,
            action = DebouncedDocumentSearch(documents, creator),
        )

        // Suchanfragen verzögert ausführen
        searchQuery.addListener(SearchQueryListener(debouncedSearch))

        // Initiale Darstellung der Seite
        creator.div(fomantic.ui.main.container).new(
            DocumentPreviewListGrid(
                isImportRunning,
                pageArea,
                documents,
                documentToPreview,
                importProgress,
                searchQuery,
                activePreviewPage,
                selectedSignature
            )
        )
    }

    /**
     * Validates the first 20 documents at once, then the rest in batches of 20 on
     * documentPreviewListScope, waiting 350 ms before each batch. For 100 documents: 20
     * immediately, then four batches at about 350, 700, 1050 and 1400 ms. Bumping the counter
     * first makes any older loop return at its next check, which comes before each delay.
     */
    internal fun scheduleValidationWarmup(validationWarmupGeneration: Ref.IntRef, creator: ElementCreator<*>, docs: List<Document>) {
        validationWarmupGeneration.element++
        val currentGeneration = validationWarmupGeneration.element
        for (d in docs.take(VALIDATION_WARMUP_FIRST_BATCH)) {
            SignatureValidationCache.ensureValidating(d, creator.db())
        }
        documentPreviewListScope.launch {
            for (batch in docs.drop(VALIDATION_WARMUP_FIRST_BATCH).chunked(VALIDATION_WARMUP_FIRST_BATCH)) {
                // Abbrechen, sobald eine neuere Warmup-Runde gestartet wurde
                if (currentGeneration != validationWarmupGeneration.element) return@launch
                delay(VALIDATION_WARMUP_DELAY_MS)
                for (d in batch) {
                    SignatureValidationCache.ensureValidating(d, creator.db())
                }
            }
        }
    }

    /** Normalisiert sessionStorage-Wert (z. B. "null", Anführungszeichen). */
    private fun normalizeLastSignedDocId(raw: Any?): String? {
        if (raw == null) return null
        val s = raw.toString().trim()
        // A stored "null" or blank value counts as no id. Surrounding double quotes are stripped,
        // so a quoted abc becomes abc.
        if (s == "null" || s.isBlank()) return null
        return s.removePrefix("\"").removeSuffix("\"")
    }

    /**
     * Reads lastSignedDocId through a callback tagged with a random id. The answer arrives
     * asynchronously, so it may replace the already preselected first document.
     */
    internal fun selectLastSignedDocIfPresent(creator: ElementCreator<*>, documentToPreview: KVar<Document?>, docs: List<Document>) {
        val callbackId = Random.nextInt()
        creator.browser.executeWithCallback("callbackWs($callbackId, sessionStorage.getItem('lastSignedDocId'));", callbackId) { raw ->
            val lastId = normalizeLastSignedDocId(raw)
            if (lastId != null) {
                // Only a document among the loaded ones is selected. An id outside them is ignored
                // and stays in sessionStorage.
                val doc = docs.find { it._id == lastId }
                if (doc != null) {
                    documentToPreview.value = doc
                    // Removing the key after a match keeps later page loads from selecting it
                    // again.
                    creator.browser.doc.body.execute("sessionStorage.removeItem('lastSignedDocId');")
                }
            }
        }
    }
}
