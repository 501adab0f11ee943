/*
 * Ticks and unticks are reported separately, each with the Book that changed.
 */
package listeners

import com.dalbera.booklibrary.room.Book

/**
 * Told when a book card is ticked or unticked.
 */
interface BookSelectionListener {
    fun onBookSelected(book: Book)
    fun onBookDeselected(book: Book)
}
