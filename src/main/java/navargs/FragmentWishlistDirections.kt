/*
 * Builds the NavActions that leave the wishlist, each pairing an action id with a bundle whose
 * keys the destination must read back, as FragmentNewBookWebArgs reads "lastFragment".
 */
package navargs

import androidx.core.os.bundleOf
import app.navargs.NavAction
import com.dalbera.booklibrary.R
import com.dalbera.booklibrary.room.Book

object FragmentWishlistDirections {
    @JvmStatic
    fun actionWishlistFragmentToNewBookWebFragment(lastFragment: String) =
        NavAction(R.id.action_wishlistFragment_to_newBookWebFragment, bundleOf("lastFragment" to lastFragment))

    /**
     * The manual-add action stores its string under "origin", not "lastFragment", so the two
     * destinations read different keys.
     */
    @JvmStatic
    fun actionWishlistFragmentToNewBookManuallyFragment(origin: String) =
        NavAction(R.id.action_wishlistFragment_to_newBookManuallyFragment, bundleOf("origin" to origin))

    /**
     * No bundle is passed, so this action carries no arguments.
     */
    @JvmStatic
    fun actionWishlistFragmentToConfirmBooksFragment() = NavAction(R.id.action_wishlistFragment_to_confirmBooksFragment)

    @JvmStatic
    fun actionWishlistFragmentToEditBookFragment(book: Book) =
        NavAction(R.id.action_wishlistFragment_to_editBookFragment, bundleOf("book" to book))

    @JvmStatic
    fun actionWishlistFragmentToBookInfoFragment(book: Book, notInLibrary: Boolean, isSaved: Boolean) =
        NavAction(R.id.action_wishlistFragment_to_bookInfoFragment,
            bundleOf("book" to book, "notInLibrary" to notInLibrary, "isSaved" to isSaved))
}
