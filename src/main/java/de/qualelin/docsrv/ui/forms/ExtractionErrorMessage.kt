/*
 * Supplies the fixed message used when extracting text from a PDF fails.
 */
package de.qualelin.docsrv.ui.forms

    internal object ExtractionErrorMessage : () -> Any? {
        override fun invoke(): Any? = "Exception while extracting text from PDF"
    }
