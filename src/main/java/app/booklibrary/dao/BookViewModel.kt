package app.booklibrary.dao

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.booksearch.SearchResult
import com.dalbera.booklibrary.room.AuthorItem
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.BookDatabase
import com.dalbera.booklibrary.room.GenreItem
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

    /** Stores the book's changed columns (the lend screen's lent and borrowed details). */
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

    /** The authors with their library book counts; '' stands for the books with no author. */
    fun getAuthors(): LiveData<List<AuthorItem>> = dao.authorItems

    fun renameAuthor(newName: String, oldName: String?) {
        thread { dao.renameAuthor(newName, oldName); dao.renameAuthorInLinks(newName, oldName); dao.deleteUnusedAuthors() }
    }

    fun deleteAuthor(author: AuthorItem) {
        thread { dao.removeAuthorLinksByName(author.name); dao.deleteUnusedAuthors() }
    }

    /** Moves the books of each author to the target; links a book already has to it are dropped. */
    fun mergeAuthors(authors: List<AuthorItem>, targetName: String?) {
        val names = authors.map { it.name }
        thread {
            names.forEach { dao.renameAuthorInLinks(targetName, it); dao.removeAuthorLinks(it) }
            dao.deleteUnusedAuthors()
        }
    }

    /** The genres with their library book counts; NULL and '' both count as no genre, in one row. */
    fun getGenreList(): LiveData<List<GenreItem>> = dao.genreCounts.map { list ->
        ArrayList(list.groupBy { it.name }.map { (name, items) -> GenreItem().apply { this.name = name; count = items.sumOf { it.count } } })
    }

    fun removeGenre(name: String) {
        thread { dao.clearGenre(name) }
    }

    fun renameGenre(newName: String, oldName: String) {
        thread { dao.renameGenre(newName, oldName) }
    }

    fun mergeGenreInto(genres: List<GenreItem>, targetName: String?) {
        val names = genres.map { it.name }
        thread { names.forEach { dao.renameGenre(targetName, it) } }
    }
}
