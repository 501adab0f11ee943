/*
 * Exercises the book DAO, the repository and the schema migration against the app's Room database
 * under Robolectric, checking stored rows rather than screens. Each test builds books with the
 * local helper, writes them inside background, then reads them back by searchBooks or through the
 * observable queries with await. The database is reset after every test, so each test starts from
 * an empty library and must insert the main shelf itself when shelves are checked.
 */
package com.dalbera.booklibrary

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import app.booklibrary.dao.Author
import app.booklibrary.dao.BookRepository
import app.booklibrary.dao.LabelItem
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.BookDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app = RuntimeEnvironment.getApplication() as MyApp
    /**
     * A getter, so every use asks BookDatabase.getInstance again instead of keeping the instance
     * this test object first saw.
     */
    private val dao get() = BookDatabase.getInstance(app).bookDao

    @After
    fun tearDown() = resetDatabase()

    /**
     * Every book built here has genre SF, which the genre count below relies on; authors are added
     * in the order given.
     */
    private fun book(title: String, isbn: String, vararg authors: String) = Book().apply {
        this.title = title
        this.isbn = isbn
        genre = "SF"
        authors.forEach { addAuthor(it) }
    }

    @Test
    fun savedBookIsReadBackWithAuthorsAndDeletingDropsUnusedAuthors() {
        val dune = book("Dune", "9780441013593", "Frank Herbert", "Brian Herbert")
        // Shares Frank Herbert with Dune, so deleting Dune must keep that author and drop only
        // Brian Herbert.
        val other = book("Children", "111", "Frank Herbert")
        background { dao.saveBook(dune); dao.saveBook(other); dao.insertShelf(LabelItem(-1, "")) }

        val found = background { dao.searchBooks("9780441013593", "") }
        assertEquals(setOf(Author("Frank Herbert"), Author("Brian Herbert")), found.single().authors.toSet())
        // A book saved without read progress or a shelf reads back with -1 for both, and with the
        // shelf row for id -1 inserted above, both books land on that one shelf.
        assertEquals(-1, found.single().readState)
        assertEquals(-1, found.single().shelfId)
        val genres = dao.genreCounts.await()
        assertEquals("SF" to 2, genres.single().let { it.name to it.count })
        val shelf = dao.shelvesWithBooks.await().single()
        assertEquals(2, shelf.books.size)

        background { dao.deleteBookWithAuthors(found.single()) }
        assertEquals(listOf("Frank Herbert"), dao.authorNames.await { it.size == 1 })
        assertTrue(background { dao.searchBooks("9780441013593", "Dune") }.isEmpty())
    }

    @Test
    fun editingABookReplacesItsAuthors() {
        val dune = book("Dune", "1", "A", "B")
        background { dao.saveBook(dune) }
        // The same Book object is saved again, so the second save edits the stored row; A and B
        // must vanish from the author names, not only from this book.
        dune.authors = mutableListOf(Author("C"))
        dune.title = "Dune II"
        background { dao.saveBook(dune) }
        val found = background { dao.searchBooks("1", "") }.single()
        assertEquals("Dune II" to listOf(Author("C")), found.title to found.authors)
        assertEquals(listOf("C"), dao.authorNames.await())
    }

    @Test
    fun repositoryAddsAndRemovesBooks() {
        val repository = BookRepository(app)
        repository.addBook(book("Emma", "2", "Jane Austen"))
        val added = repository.libraryBooks.await { it.isNotEmpty() }.single()
        assertEquals(listOf(Author("Jane Austen")), added.authors)
        repository.removeBook(added)
        repository.libraryBooks.await { it.isEmpty() }
        assertEquals(emptyList<String>(), repository.authorNames.await { it.isEmpty() })
    }

    @Test
    fun versionOneDatabaseIsMigratedWithItsRowsAndReadStateFilter() {
        MyApp.settings.filterReadState = mutableSetOf(0, 2)
        val file = app.getDatabasePath("books.db").apply { parentFile!!.mkdirs() }
        // Writes a version-1 file by hand, with all authors of a book in one COLUMN_AUTHOR text
        // and no ISBN, shelf or read-state columns, before the first dao access opens and upgrades
        // it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE book (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, COLUMN_TITLE TEXT NOT NULL, COLUMN_AUTHOR TEXT NOT NULL, COLUMN_DESCRIPTION TEXT, COLUMN_GENRE TEXT, COLUMN_PUBLISHED_DATE TEXT, COLUMN_PAGE_COUNT INTEGER NOT NULL DEFAULT 0, COLUMN_LANGUAGE TEXT, COLUMN_IMAGE TEXT, COLUMN_RATING REAL NOT NULL DEFAULT 0, COLUMN_TIME_CREATED TEXT, COLUMN_LENT_STATUS INTEGER NOT NULL DEFAULT 0, COLUMN_LENT_TO_NAME TEXT, COLUMN_LENT_TO_MAIL TEXT, COLUMN_LENT_AT_TIME TEXT, COLUMN_RETURN_DEADLINE TEXT, COLUMN_WISHLIST_STATUS INTEGER NOT NULL DEFAULT 0, COLUMN_GALLERY_IMAGE BLOB, COLUMN_LENT_TO_PLACE TEXT)")
            db.execSQL("INSERT INTO book (COLUMN_TITLE, COLUMN_AUTHOR, COLUMN_GENRE, COLUMN_PAGE_COUNT) VALUES ('Dune', 'Frank Herbert|>&KBrian Herbert', 'SF', 412)")
            db.version = 1
        }

        val found = background { dao.searchBooks(null, "Dune") }.single()
        assertEquals(setOf(Author("Frank Herbert"), Author("Brian Herbert")), found.authors.toSet())
        assertEquals(412 to -1, found.pageCount to found.readState)
        assertEquals("" to -1, found.isbn to found.shelfId)
        // The saved read-state filter is rewritten too: the old codes 0 and 2 come back as -1 and
        // -3.
        assertEquals(setOf(-1, -3), MyApp.settings.filterReadState)
    }
}
