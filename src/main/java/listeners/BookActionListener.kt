/*
 * Carries the list's empty and non-empty notices as well as per-card taps.
 */
package listeners

import com.dalbera.booklibrary.room.Book

/**
 * Callbacks of the book card lists.
 */
interface BookActionListener {
    fun onEmpty()
    fun onNotEmpty()
    fun onBookClick(book: Book)
    fun onBookLongClick(book: Book)
}
