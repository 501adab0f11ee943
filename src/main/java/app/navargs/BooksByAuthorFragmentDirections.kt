/*
 * Each factory wraps an action id and its arguments in a NavAction. The keys "book",
 * "notInLibrary" and "isSaved" are the ones read back by FragmentLendArgs, FragmentEditBookArgs
 * and FragmentBookInfo.
 */
package app.navargs

import androidx.core.os.bundleOf
import com.dalbera.booklibrary.R
import com.dalbera.booklibrary.room.Book

object BooksByAuthorFragmentDirections {
    @JvmStatic
    fun actionBooksByAuthorFragmentToLendFragment(book: Book) =
        NavAction(R.id.action_booksByAuthorFragment_to_lendFragment, bundleOf("book" to book))

    @JvmStatic
    fun actionBooksByAuthorFragmentToEditBookFragment(book: Book) =
        NavAction(R.id.action_booksByAuthorFragment_to_editBookFragment, bundleOf("book" to book))

    @JvmStatic
    fun actionBooksByAuthorFragmentToBookInfoFragment(book: Book, notInLibrary: Boolean, isSaved: Boolean) =
        NavAction(R.id.action_booksByAuthorFragment_to_bookInfoFragment,
            bundleOf("book" to book, "notInLibrary" to notInLibrary, "isSaved" to isSaved))
}
