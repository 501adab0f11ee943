/*
 * Gives the screens one entry point to BookDao. Reads are LiveData taken from the DAO once, when
 * the model is built, and some are reshaped with map. Each write starts a new thread that calls
 * the DAO's multi-step methods, so two writes started back to back run in no set order.
 * searchResults is the only state the model owns itself; IsbnLookup fills it and screens read it
 * under two names.
 */
package app.booklibrary.dao

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.booksearch.IsbnLookup
import app.booksearch.SearchResult
import com.dalbera.booklibrary.room.ShelfWithBooks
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

    /** Genre names, SQL NULL read as "", in an ArrayList (the filter screen casts it). */
    val genres: LiveData<List<String>> = dao.genres.map { list -> ArrayList(list.map { it ?: "" }.distinct()) }

    /** Language codes, SQL NULL read as "". */
    val languages: LiveData<List<String>> = dao.languages.map { list -> ArrayList(list.map { it ?: "" }.distinct()) }

    /** Author names, in an ArrayList (the add screens cast it); getAuthors() is the authors screen's list. */
    val authorNames: LiveData<List<String>> = dao.authorNames.map { ArrayList(it) }

    /** Stores the book with all its columns and author links. */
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

    /** Fills searchResults with the five answers of an ISBN lookup (IsbnLookup). */
    fun searchIsbn(isbn: String, wishlist: Boolean) = IsbnLookup.search(isbn, wishlist, searchResults)

    /** searchResults, as the confirm screen names it. */
    val bookResults: MutableLiveData<ArrayList<SearchResult>>
        get() = searchResults

    val shelves: LiveData<List<ShelfWithBooks>> = dao.shelvesWithBooks

    /** Inserts a new book, or updates one that has an id, with its authors. */
    fun save(book: Book) {
        thread { dao.saveBook(book) }
    }

    fun insert(book: Book) = save(book)

    fun addBook(book: Book) = save(book)

    fun upsert(book: Book) = save(book)

    /** Blocking: the books with this ISBN (a blank one matches nothing) or this title. */
    fun findDuplicates(isbn: String, title: String): List<Book> =
        dao.searchBooks(isbn.ifBlank { null }, title)
    /** The authors with their library book counts; '' stands for the books with no author. */
    fun getAuthors(): LiveData<List<AuthorItem>> = dao.authorItems

    fun renameAuthor(newName: String, oldName: String?) {
        // Order matters: the author row, then the links, then dropping authors that no link names.
        // All three run on one thread, so they run in sequence.
        thread { dao.renameAuthor(newName, oldName); dao.renameAuthorInLinks(newName, oldName); dao.deleteUnusedAuthors() }
    }

    fun deleteAuthor(author: AuthorItem) {
        thread { dao.removeAuthorLinksByName(author.name); dao.deleteUnusedAuthors() }
    }

    /** Moves the books of each author to the target; links a book already has to it are dropped. */
    fun mergeAuthors(authors: List<AuthorItem>, targetName: String?) {
        // The names are read on the calling thread, so later changes to the passed list do not
        // affect the merge.
        val names = authors.map { it.name }
        thread {
            // For each source, the rename comes first, then the removal of whatever is still filed
            // under the old name.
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
        // Unlike mergeAuthors, no cleanup step follows; each source is renamed to the target in
        // turn on one thread.
        thread { names.forEach { dao.renameGenre(targetName, it) } }
    }

    /** The wishlist's books. */
    val wishlistBooks: LiveData<List<Book>> = dao.getWishlistBooks()

    /** Every shelf with its books. */
    val shelvesWithBooks: LiveData<List<ShelfWithBooks>> = dao.getShelvesWithBooks()

    fun renameShelf(shelf: LabelItem) {
        thread { dao.updateShelf(shelf) }
    }

    /** Its books go to the main shelf (-1) first. */
    fun deleteShelf(shelf: LabelItem) {
        thread {
            // clearShelf runs before the delete on the same thread, so the books are moved while
            // the shelf still exists.
            dao.clearShelf(shelf.id)
            dao.deleteShelf(shelf)
        }
    }
}
