package app.booklibrary.dao

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.booksearch.SearchResult
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.BookDatabase
import kotlin.concurrent.thread

/**
 * The screens' access to the library. Writes run on a thread of their own; the lists are LiveData.
 */
class BookViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: BookDao = BookDatabase.getInstance(application).bookDao

    /** The library's books, without the wishlist. */
    val allBooks: LiveData<List<Book>> = dao.observeLibraryBooks()

    /** The answers to the last lookup, one per source. */
    val searchResults = MutableLiveData<ArrayList<SearchResult>>(ArrayList())

    fun deleteBook(book: Book) {
        thread { dao.deleteBookWithAuthors(book) }
    }

    /** Blocking: call it off the main thread. */
    fun getShelf(id: Int): LabelItem = dao.getShelfById(id)

    fun addAsync(shelf: LabelItem) {
        thread { dao.insertShelf(shelf) }
    }

    fun searchIsbn(isbn: String, wishlist: Boolean) {
    }
}
