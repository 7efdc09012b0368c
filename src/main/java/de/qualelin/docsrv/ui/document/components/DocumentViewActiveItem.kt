package de.qualelin.docsrv.ui.document.components

/** The tab shown beside the document list. */
enum class DocumentViewActiveItem { PREVIEW, DETAILS }
