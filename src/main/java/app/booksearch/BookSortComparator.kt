/*
 * Compares books by the order last passed to setSortBy, DATE_CREATED by default. DATE_CREATED puts
 * larger ids first. The other orders compare title or authorsString, ignoring case.
 */
package app.booksearch

import com.dalbera.booklibrary.filter.SortOrder
import com.dalbera.booklibrary.room.Book

/**
 * Orders books newest first (the default), by title or by authors, ignoring case.
 */
class BookSortComparator : Comparator<Book> {
    private var sortBy = SortOrder.DATE_CREATED

    fun setSortBy(order: SortOrder) {
        sortBy = order
    }

    override fun compare(a: Book, b: Book): Int = when (sortBy) {
        SortOrder.DATE_CREATED -> b.id.compareTo(a.id)
        SortOrder.TITLE -> a.title.compareTo(b.title, ignoreCase = true)
        SortOrder.AUTHOR -> a.authorsString.compareTo(b.authorsString, ignoreCase = true)
    }
}
