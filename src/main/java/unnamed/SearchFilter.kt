package unnamed

/** What the document list is searched for: words in the file name or the document's full text. */
data class SearchFilter(val query: String)
