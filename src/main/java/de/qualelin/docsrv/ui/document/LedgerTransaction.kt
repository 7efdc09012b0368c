/*
 * Holds one document-linked ledger transaction: own and counterpart credit and debit amounts, plus
 * a discrepancy flag.
 */
package de.qualelin.docsrv.ui.document

import java.time.ZonedDateTime

/**
 * Counter amounts and date are nullable, so an absent counterpart value stays distinct from zero.
 */
data class LedgerTransaction(
    val documentId: String,
    val documentUrl: String,
    val date: ZonedDateTime?,
    val ownCredit: Int,
    val ownDebit: Int,
    val counterCredit: Int?,
    val counterDebit: Int?,
    val hasDiscrepancy: Boolean
)
