/*
 * Has three states: a book (found), no book without isError (the source answered without one), and
 * no book with isError.
 */
package app.booksearch

import com.dalbera.booklibrary.room.Book

/**
 * One source's answer to an ISBN lookup: the book it found, or null. isError marks a source that
 * could not be asked (no connection); a lookup yields five of these.
 */
class SearchResult(val book: Book?, val isError: Boolean = false) {
    val isFound: Boolean
        get() = book != null
}
