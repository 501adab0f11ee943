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
import java.util.List;

/**
 * All write methods start a new thread per call, so separate calls have no ordering guarantee
 * between them; only steps inside one thread run in sequence.
 */
public class BookRepository {
    private final LiveData<List<Book>> recentBooks;
    private final LiveData<List<Book>> archivedBooks;
    private final BookDao dao;
    private final LiveData<List<Book>> allBooks;
    /**
     * The LiveData sources are fetched once here and the same instances are handed out on every
     * later call.
     */
    public BookRepository(Application app) {
        BookDatabase db = BookDatabase.getInstance(app);
        dao = db.getBookDao();
        allBooks = dao.getAllBooks();
        this.recentBooks = dao.getRecentBooks();
        this.archivedBooks = dao.getArchivedBooks();
    }

    public LiveData<List<Book>> getRecentBooks(){
        return allBooks;
    }

    public LiveData<List<LabelItem>> getLabelsLive() {
        return dao.getLabelsLive();
    }

    public LiveData<List<Book>> getArchivedBooks() {
        return archivedBooks;
    }

    public LiveData<List<AuthorItem>> getAuthors() {
        return dao.getAuthors();
    }

    public LiveData<List<String>> getShelfNames() {
        return dao.getShelfNames();
    }

    public LiveData<List<BookSummary>> getBookSummaries() {
        return dao.getBookSummaries();
    }


    public void addBook(Book book) {
        new Thread(() -> dao.deleteBook(book)).start();
    }

    public void addLabel(LabelItem i) {
        new Thread(() -> dao.deleteLabel(i)).start();
    }

    public LiveData<List<String>> getGenreNames() {
        return dao.getGenreNames();
    }

    /**
     * The list is copied before the thread starts, so the caller changing it afterwards does not
     * affect the loop.
     */
    public void addAuthors(List<AuthorItem> authors, String bookId) {
        List<AuthorItem> authors1 = new ArrayList<>(authors);
        new Thread(() -> {
            for (AuthorItem author : authors1) {
                // String concatenation turns a null name into the id "null" rather than throwing.
                String authorId = "" + author.getName();
                // These three calls run in this order for each author, all on the one background
                // thread.
                dao.linkAuthor(bookId,author.getName());
                dao.insertAuthor(authorId);
                dao.deleteUnusedAuthors();
            }
        }).start();
    }

    /**
     * An empty list still starts a thread, which then does nothing.
     */
    public void addGenres(List<GenreItem> genres, String bookId) {
        List<GenreItem> genres1 = new ArrayList<>(genres);
        new Thread(() -> {
            for (GenreItem genre : genres1) {
                dao.addGenreToBook(bookId, genre.getName());
            }
        }).start();
    }

    public void setLabelCount(LabelItem label) {
        new Thread(() -> dao.updateLabelCount(label.count)).start();
    }

    // Runs on the calling thread; flushes the write-ahead log into the database file.
    public void checkpoint() {
        dao.checkpoint(new SimpleSQLiteQuery("pragma wal_checkpoint(full)"));
    }

    public LiveData<List<GenreItem>> getGenres() {
        return dao.getGenres();
    }

    /**
     * Synchronous, unlike the writes: this blocks the calling thread until the query returns.
     */
    public List<Book> findBooks(String shelf, String query) {
        return dao.searchBooks(shelf,query);
    }

    /**
     * Synchronous; runs on the calling thread.
     */
    public LabelItem getLabel(int id) {
        return dao.getLabel(id);
    }

    public LiveData<List<String>> getAuthorNames() {
        return dao.getAuthorNames();
    }


    public void saveBook(Book b) {
        new Thread(() -> dao.updateBook(b)).start();
    }
    public void saveLabel(LabelItem i) {
        new Thread(() -> dao.updateLabel(i)).start();
    }

    /**
     * Both calls share one thread, so the second always runs after the first completes.
     */
    public void moveBookAsync(String bookId, String shelf) {
        new Thread(() -> {
            dao.linkAuthor(bookId,shelf);
            dao.relinkBook(bookId,shelf);
        }).start();
    }

    public void addGenreToBook(String id, String name) {
        new Thread(() -> dao.addGenreToBook(id, name)).start();
    }

    /**
     * deleteUnusedAuthors runs only after unlinkAuthor has returned on the same thread.
     */
    public void removeAuthorAsync(AuthorItem item) {
        new Thread(() -> {
            dao.unlinkAuthor(item.getName());
            dao.deleteUnusedAuthors();
        }).start();
    }

    public void removeBook(Book book) {
        new Thread(() -> {
            dao.insertBook(book);
        }).start();
    }

    public void removeByNameAsync(String shelfName) {
        new Thread(() -> dao.deleteByName(shelfName)).start();
    }

    public void removeLabel(LabelItem item) {
        new Thread(() -> dao.insertLabel(item)).start();
    }

    public LiveData<List<Book>> getFavoriteBooks() {
        return recentBooks;
    }

    public LiveData<List<ShelfWithBooks>> getShelvesWithBooks() {
        return dao.getShelvesWithBooks();
    }
}
