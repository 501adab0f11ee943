/*
 * fromBundle and toBundle are inverses over the single key "book". fromBundle sets the class
 * loader before reading and rejects a bundle without the book with IllegalArgumentException.
 * toBundle writes the book back under the same key.
 */
package app.navargs;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dalbera.booklibrary.room.Book;

/** Arguments of confirmBookFragment: the found book to confirm ("book"). */
public final class FragmentConfirmBookArgs {
    private final Book book;

    private FragmentConfirmBookArgs(Book book) {
        this.book = book;
    }

    @NonNull
    public static FragmentConfirmBookArgs fromBundle(@NonNull Bundle bundle) {
        bundle.setClassLoader(FragmentConfirmBookArgs.class.getClassLoader());
        Book book = (Book) bundle.getSerializable("book");
        if (book == null) {
            throw new IllegalArgumentException("Argument \"book\" is missing");
        }
        return new FragmentConfirmBookArgs(book);
    }

    @NonNull
    public Book getBook() {
        return book;
    }

    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("book", book);
        return bundle;
    }
}
