package app.booklibrary.dao

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.booksearch.SearchResult
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.BookDatabase
import com.dalbera.booklibrary.room.ShelfWithBooks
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

    val shelvesWithBooks: LiveData<List<ShelfWithBooks>> = dao.shelvesWithBooks

    /** The library's genres and languages, each once; a book without one gives "". */
    val genres: LiveData<List<String>> = dao.genres.map(::blankForNull)
    val languages: LiveData<List<String>> = dao.languages.map(::blankForNull)

    val authors: LiveData<List<String>> = dao.authorNames

    private fun blankForNull(list: List<String?>): List<String> = list.mapTo(LinkedHashSet()) { it ?: "" }.toCollection(ArrayList())

    fun update(book: Book) {
        thread { dao.updateBookWithAuthors(book) }
    }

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
