package app.booksearch

import com.dalbera.booklibrary.room.Book

/**
 * What one source answered to a lookup: a book, nothing, or an error.
 */
class SearchResult(val book: Book?, val isError: Boolean = false) {
    val isFound: Boolean
        get() = book != null

    val exists: Boolean
        get() = isError
}
