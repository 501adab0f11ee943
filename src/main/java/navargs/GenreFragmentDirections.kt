/*
 * Builds the action from the genre list to the books-by screen.
 */
package navargs

import androidx.core.os.bundleOf
import app.navargs.NavAction
import com.dalbera.booklibrary.R
import com.dalbera.booklibrary.room.AuthorItem
import com.dalbera.booklibrary.room.GenreItem

object GenreFragmentDirections {
    /** Leads to the books-by screen (booksByAuthorFragment), whatever its name says. */
    @JvmStatic
    fun actionGenresFragmentToBooksFragment(selectedAuthor: AuthorItem?, selectedGenre: GenreItem?) =
        NavAction(R.id.action_genresFragment_to_booksFragment,
            bundleOf("selectedAuthor" to selectedAuthor, "selectedGenre" to selectedGenre))
}
