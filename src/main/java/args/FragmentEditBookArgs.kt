/*
 * Reads the required "book" argument, and a bundle without it makes the cast throw.
 */
package args

import android.os.Bundle
import com.dalbera.booklibrary.room.Book

class FragmentEditBookArgs(val book: Book) {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = FragmentEditBookArgs(bundle.getSerializable("book") as Book)
    }
}
