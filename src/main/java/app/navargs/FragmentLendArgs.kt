/*
 * fromBundle sets this class's loader on the bundle so the Book class can be resolved when it is
 * read. A bundle without "book" makes the cast throw.
 */
package app.navargs

import android.os.Bundle
import androidx.navigation.NavArgs
import com.dalbera.booklibrary.room.Book

/**
 * The arguments of lendFragment, as Safe-Args would write them: "book", a Serializable Book.
 */
class FragmentLendArgs(val book: Book) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): FragmentLendArgs {
            bundle.classLoader = FragmentLendArgs::class.java.classLoader
            return FragmentLendArgs(bundle.getSerializable("book") as Book)
        }
    }
}
