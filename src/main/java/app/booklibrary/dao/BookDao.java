/*
 * Declares single-statement queries and builds the book writes from them as default methods. These
 * run the statements in a fixed order: the book row first, then the author rows, then the links,
 * then the removal of authors that no link names. saveBook chooses insert or update by whether the
 * entity already has an id.
 */
package app.booklibrary.dao;

import androidx.lifecycle.LiveData;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.dalbera.booklibrary.room.AuthorItem;
import com.dalbera.booklibrary.room.Book;
import com.dalbera.booklibrary.room.GenreItem;
import com.dalbera.booklibrary.room.ShelfWithBooks;

import java.util.List;

/**
 * Data access for books, authors, their links and shelves; BookDaoImpl runs the SQL.
 */
public interface BookDao {
    long insertBook(BookEntity book);

    void insertAuthors(List<Author> authors);

    void insertCrossRef(BookAuthorCrossRef crossRef);

    void deleteBook(BookEntity book);

    void deleteShelf(LabelItem shelf);

    void updateBook(BookEntity book);

    void updateShelf(LabelItem shelf);

    void clearShelf(int shelfId);

    void deleteAuthorLinksForBook(long bookId);

    void deleteUnusedAuthors();

    LiveData<List<Book>> getWishlistBooks();

    LiveData<List<Book>> getAllBooksWithAuthors();

    LiveData<List<Book>> observeLibraryBooks();

    List<Book> searchBooks(String isbn, String title);

    int executeIntQuery(SupportSQLiteQuery query);

    LiveData<List<LabelItem>> getAllShelves();

    LiveData<List<AuthorItem>> getAuthorItems();

    LiveData<List<String>> getAuthorNames();

    LiveData<List<BookEntity>> getAllBooks();

    LiveData<List<String>> getGenres();

    LiveData<List<String>> getLanguages();

    LiveData<List<ShelfWithBooks>> getShelvesWithBooks();

    LiveData<List<GenreItem>> getGenreCounts();

    void renameAuthor(String newName, String oldName);

    void removeAuthorLinksByName(String name);

    void renameAuthorInLinks(String newName, String oldName);

    void removeAuthorLinks(String name);

    void renameGenre(String newName, String oldName);

    void clearGenre(String genre);

    void insertShelf(LabelItem shelf);

    LabelItem getShelfById(int id);

    /**
     * Inserts the book, keeps its new id, and links each of its authors to it.
     */
    default void insertBookWithAuthors(Book book) {
        long id = insertBook(book.getEntity());
        // Written back into the entity so a later saveBook of the same object updates this row
        // instead of inserting it again.
        book.getEntity().setBookId(id);
        linkAuthors(id, book.getAuthors());
    }

    /**
     * Writes the book and replaces its author links; authors left without a book are dropped.
     */
    default void updateBookWithAuthors(Book book) {
        long id = book.getEntity().getBookId();
        updateBook(book.getEntity());
        // Old links are deleted before the new ones are written, so an author taken off the book
        // loses its link. deleteUnusedAuthors runs last, so it sees the final links.
        deleteAuthorLinksForBook(id);
        linkAuthors(id, book.getAuthors());
        deleteUnusedAuthors();
    }

    default void linkAuthors(long bookId, List<Author> authors) {
        // Author rows are inserted before the links that name them; each link pairs the book id
        // with the author's name.
        insertAuthors(authors);
        for (Author author : authors) {
            insertCrossRef(new BookAuthorCrossRef(bookId, author.getName()));
        }
    }

    /**
     * Deletes the book with its author links, and the authors that no book names any more.
     */
    default void deleteBookWithAuthors(Book book) {
        deleteBook(book.getEntity());
        // The id is still read from the entity after its row is deleted, so the link deletion
        // targets the same book.
        deleteAuthorLinksForBook(book.getEntity().getBookId());
        deleteUnusedAuthors();
    }

    /**
     * A book without an id is new and inserted; otherwise it is updated.
     */
    default void saveBook(Book book) {
        // 0 is BookEntity's default id, so an entity that never got an id from insertBook takes
        // the insert path.
        if (book.getEntity().getBookId() == 0) {
            insertBookWithAuthors(book);
        } else {
            updateBookWithAuthors(book);
        }
    }
}
