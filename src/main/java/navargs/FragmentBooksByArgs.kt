/*
 * Reads the books-by screen's two arguments; a missing key makes getSerializable return null,
 * which the nullable casts accept, and GenreFragmentDirections writes the same keys.
 */
package navargs

import android.os.Bundle
import com.dalbera.booklibrary.room.AuthorItem
import com.dalbera.booklibrary.room.GenreItem

class FragmentBooksByArgs(val selectedAuthor: AuthorItem?, val selectedGenre: GenreItem?) {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = FragmentBooksByArgs(
            bundle.getSerializable("selectedAuthor") as AuthorItem?,
            bundle.getSerializable("selectedGenre") as GenreItem?)
    }
}
