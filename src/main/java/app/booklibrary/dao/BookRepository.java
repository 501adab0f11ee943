/*
 * Wraps the app's BookDatabase, obtained via BookDatabase.getInstance, for the UI layer. Reads
 * return LiveData or plain lists straight from BookDao. Most writes start a new Thread so they
 * stay off the calling thread, and a few skip the DAO and run raw SQL through the open helper's
 * writable database. The constructor caches three LiveData queries once, so every caller of those
 * getters shares the same observable objects. Background writes return at once with no callback,
 * so callers see their effect only through the LiveData queries.
 */
package app.booklibrary.dao;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.sqlite.db.SimpleSQLiteQuery;

import com.dalbera.booklibrary.room.AuthorItem;
import com.dalbera.booklibrary.room.Book;
import com.dalbera.booklibrary.room.BookDatabase;
import com.dalbera.booklibrary.room.GenreItem;
import com.dalbera.booklibrary.room.ShelfWithBooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookRepository {
    private final LiveData<List<Book>> libraryBooks;
    private final LiveData<List<Book>> wishlistBooks;
    private final BookDao dao;
    private final LiveData<List<Book>> allBooks;
    private final BookDatabase db;
    public BookRepository(Application app) {
        db = BookDatabase.getInstance(app);
        dao = db.getBookDao();
        allBooks = dao.getAllBooksWithAuthors();
        // Created once so that getLibraryBooks and getFavoriteBooks hand every observer the same
        // LiveData instance.
        this.libraryBooks = dao.observeLibraryBooks();
        this.wishlistBooks = dao.getWishlistBooks();
    }

    public LiveData<List<Book>> getLibraryBooks(){
        return libraryBooks;
    }

    public LiveData<List<LabelItem>> getLabelsLive() {
        return dao.getAllShelves();
    }

    public LiveData<List<Book>> getWishlistBooks() {
        return wishlistBooks;
    }

    public LiveData<List<AuthorItem>> getAuthors() {
        return dao.getAuthorItems();
    }

    public LiveData<List<String>> getLanguages() {
        return dao.getLanguages();
    }

    public LiveData<List<BookEntity>> getBookSummaries() {
        return dao.getAllBooks();
    }


    /**
     * Returns at once; any exception thrown by the insert stays on the new thread and never
     * reaches the caller.
     */
    public void addBook(Book book) {
        new Thread(() -> dao.insertBookWithAuthors(book)).start();
    }

    public void addLabel(LabelItem i) {
        new Thread(() -> dao.insertShelf(i)).start();
    }

    public LiveData<List<String>> getGenreNames() {
        return dao.getGenres();
    }

    public void addAuthors(List<AuthorItem> authors, String bookId) {
        // Copied before the thread starts so later changes to the caller's list do not alter the
        // loop.
        List<AuthorItem> authorsCopy = new ArrayList<>(authors);
        new Thread(() -> {
            // For each author, insert an Author keyed by the name, link it to the book, then prune
            // authors left with no links.
            for (AuthorItem author : authorsCopy) {
                String authorId = "" + author.getName();
                dao.insertAuthors(Collections.singletonList(new Author(authorId)));
                // For bookId "42" the link is (42L, name); a bookId that is not a decimal number
                // makes Long.parseLong throw on the worker thread, ending the loop there.
                dao.insertCrossRef(new BookAuthorCrossRef(Long.parseLong(bookId), author.getName()));
                dao.deleteUnusedAuthors();
            }
        }).start();
    }

    public void addGenres(List<GenreItem> genres, String bookId) {
        List<GenreItem> genresCopy = new ArrayList<>(genres);
        new Thread(() -> {
            // Each addGenre call overwrites the book's single Genre column, so the last entry
            // wins, e.g. [Drama, Poetry] leaves Poetry.
            for (GenreItem genre : genresCopy) {
                addGenre(bookId, genre.getName());
            }
        }).start();
    }

    public void updateLabel(LabelItem label) {
        new Thread(() -> dao.updateShelf(label)).start();
    }

    // Runs on the calling thread; flushes the write-ahead log into the database file.
    public void checkpoint() {
        dao.executeIntQuery(new SimpleSQLiteQuery("pragma wal_checkpoint(full)"));
    }

    public LiveData<List<GenreItem>> getGenres() {
        return dao.getGenreCounts();
    }

    /**
     * Runs on the calling thread and returns a plain List, unlike the LiveData getters.
     */
    public List<Book> findBooks(String isbn, String title) {
        return dao.searchBooks(isbn,title);
    }

    /**
     * Also a direct lookup on the calling thread.
     */
    public LabelItem getLabel(int id) {
        return dao.getShelfById(id);
    }

    public LiveData<List<String>> getAuthorNames() {
        return dao.getAuthorNames();
    }


    public void saveBook(Book b) {
        new Thread(() -> dao.updateBookWithAuthors(b)).start();
    }
    public void saveLabel(LabelItem i) {
        new Thread(() -> dao.updateShelf(i)).start();
    }

    /**
     * Moves the book to the shelf on its own thread.
     */
    public void moveBookAsync(String bookId, String shelf) {
        new Thread(() -> {
            // shelf and bookId are bound to the two ? placeholders in array order.
            db.getOpenHelper().getWritableDatabase().execSQL("UPDATE books SET Shelf = ? WHERE BookID = ?", new Object[]{shelf, bookId});
        }).start();
    }

    public void addGenreToBook(String id, String name) {
        new Thread(() -> addGenre(id, name)).start();
    }

    /**
     * deleteUnusedAuthors runs only after removeAuthorLinks has returned on the same thread.
     */
    public void removeAuthorAsync(AuthorItem item) {
        new Thread(() -> {
            dao.removeAuthorLinks(item.getName());
            dao.deleteUnusedAuthors();
        }).start();
    }

    public void removeBook(Book book) {
        new Thread(() -> {
            dao.deleteBookWithAuthors(book);
        }).start();
    }

    public void removeLabelByNameAsync(String shelfName) {
        // Removes every shelf row whose ShelfName equals the bound name.
        new Thread(() -> db.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM shelves WHERE ShelfName = ?", new Object[]{shelfName})).start();
    }

    public void removeLabel(LabelItem item) {
        new Thread(() -> dao.deleteShelf(item)).start();
    }

    public LiveData<List<Book>> getFavoriteBooks() {
        // Returns the same cached libraryBooks LiveData as getLibraryBooks.
        return libraryBooks;
    }

    /**
     * Runs on whatever thread calls it; addGenres and addGenreToBook both call it from a new
     * thread.
     */
    private void addGenre(String bookId, String genre) {
        db.getOpenHelper().getWritableDatabase().execSQL("UPDATE books SET Genre = ? WHERE BookID = ?", new Object[]{genre, bookId});
    }

    public LiveData<List<ShelfWithBooks>> getShelvesWithBooks() {
        return dao.getShelvesWithBooks();
    }
}
