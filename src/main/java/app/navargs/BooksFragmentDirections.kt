/*
 * Builds the actions leaving the book list. Each is a NavAction with its argument under the key
 * its destination reads: "book" for the edit, lend and info screens, "filter" for the filter
 * screen, and "origin" for manual entry.
 */
package app.navargs

import androidx.core.os.bundleOf
import com.dalbera.booklibrary.R
import com.dalbera.booklibrary.filter.Filter
import com.dalbera.booklibrary.room.Book

object BooksFragmentDirections {
    @JvmStatic
    fun actionBooksFragmentToNewBookWebFragment(lastFragment: String) =
        NavAction(R.id.action_booksFragment_to_newBookWebFragment, bundleOf("lastFragment" to lastFragment))

    @JvmStatic
    fun actionBooksFragmentToNewBookManuallyFragment(origin: String) =
        NavAction(R.id.action_booksFragment_to_newBookManuallyFragment, bundleOf("origin" to origin))

    @JvmStatic
    fun actionBooksFragmentToEditBookFragment(book: Book) =
        NavAction(R.id.action_booksFragment_to_editBookFragment, bundleOf("book" to book))

    @JvmStatic
    fun actionBooksFragmentToLendFragment(book: Book) =
        NavAction(R.id.action_booksFragment_to_lendFragment, bundleOf("book" to book))

    /**
     * Starts with an empty bundle, and a caller can add the current filter through
     * NavAction.setFilter.
     */
    @JvmStatic
    fun actionBooksFragmentToConfirmBooksFragment() = NavAction(R.id.action_booksFragment_to_confirmBooksFragment)

    @JvmStatic
    fun actionBooksFragmentToBookInfoFragment(book: Book, notInLibrary: Boolean, isSaved: Boolean) =
        NavAction(R.id.action_booksFragment_to_bookInfoFragment,
            bundleOf("book" to book, "notInLibrary" to notInLibrary, "isSaved" to isSaved))

    @JvmStatic
    fun actionBooksFragmentToFilterFragment(filter: Filter.FilterItem) =
        NavAction(R.id.action_booksFragment_to_filterFragment, bundleOf("filter" to filter))
}
