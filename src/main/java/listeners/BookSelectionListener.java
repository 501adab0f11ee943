package listeners;

import com.dalbera.booklibrary.room.Book;

/**
 * Told when a book of a selectable list is selected or deselected (BookSelectionListener2 is
 * another name for it).
 */
public interface BookSelectionListener {
    void onBookSelected(Book book);

    void onBookDeselected(Book book);
}
