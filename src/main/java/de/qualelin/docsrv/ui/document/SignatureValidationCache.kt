package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.Document
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kweb.state.KVar

/**
 * Server-side cache for signature verification results, one entry per document.
 *
 * Validation runs on a background [CoroutineScope]; once done, the result is
 * written into the entry's [KVar].
 */
object SignatureValidationCache {

    /**
     * Entries are created only by get and removed only by invalidate; the concurrent map serves
     * both render threads and background jobs.
     */
    private val cache = ConcurrentHashMap<String, KVar<Boolean?>>()

    /** At most two validations run concurrently. */
    private val limiter = Semaphore(2)

    /**
     * SupervisorJob keeps one failed validation from cancelling the others.
     */
    private val validationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Returns the entry for [docId]; null means validation not started or still running. */
    fun get(docId: String): KVar<Boolean?> = cache.getOrPut(docId) { KVar(null) }

    /** Starts background validation for [doc] if needed. No-op when a result already exists. */
    fun ensureValidating(doc: Document, dbCtx: DbContext) {
        // Documents without an id cannot be keyed, so they are skipped.
        val id = doc._id ?: return

        // Checked before get, so no entry is created here for unsigned documents.
        if (doc.signatures.isNullOrEmpty()) {
            // No signatures to verify — clear any earlier result
            cache[id]?.value = null
            return
        }

        val kv = get(id)
        if (kv.value != null) return // result already exists

        validationScope.launch {
            try {
                limiter.acquire()
                val result = doc.toEmbeddedDocument(dbCtx).validateSignatures()
                kv.value = result
            } catch (e: Throwable) {
                // A failure leaves null, so a later ensureValidating call tries again.
                kv.value = null
            } finally {
                limiter.release()
            }
        }
    }

    /** Drops the cached result so the next render re-validates. */
    fun invalidate(docId: String) { cache.remove(docId) }
}
