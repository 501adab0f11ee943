/*
 * Builds the action to the books-by-author screen. Either argument may be null, and bundleOf
 * stores that null under its key.
 */
package app.navargs

import androidx.core.os.bundleOf
import com.dalbera.booklibrary.R
import com.dalbera.booklibrary.room.AuthorItem
import com.dalbera.booklibrary.room.GenreItem

object AuthorsFragmentDirections {
    @JvmStatic
    fun actionAuthorsFragmentToBooksByAuthorFragment(selectedAuthor: AuthorItem?, selectedGenre: GenreItem?) =
        NavAction(R.id.action_authorsFragment_to_booksByAuthorFragment,
            bundleOf("selectedAuthor" to selectedAuthor, "selectedGenre" to selectedGenre))
}
