/*
 * One author link per book and name; BookDao.linkAuthors builds one for each author of a book.
 */
package app.booklibrary.dao;

/**
 * A row of BookAuthorCrossRef: links a book to an author's name.
 */
public class BookAuthorCrossRef {
    public long bookId;
    public String name;

    public BookAuthorCrossRef(long bookId, String name) {
        this.bookId = bookId;
        this.name = name;
    }
}
