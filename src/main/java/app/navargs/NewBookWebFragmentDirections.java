package app.navargs;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.dalbera.booklibrary.R;
import com.dalbera.booklibrary.room.Book;

/** Actions from newBookWebFragment. */
public final class NewBookWebFragmentDirections {
    private NewBookWebFragmentDirections() {
    }

    @NonNull
    public static ActionNewBookWebToBookInfo actionNewBookWebToBookInfo(@NonNull Book book,
            boolean b1, boolean b2) {
        return new ActionNewBookWebToBookInfo(book, b1, b2);
    }

    /** Opens bookInfoFragment for a found book (arguments as in BooksFragmentDirections). */
    public static final class ActionNewBookWebToBookInfo implements NavDirections {
        private final Bundle arguments = new Bundle();

        private ActionNewBookWebToBookInfo(Book book, boolean b1, boolean b2) {
            arguments.putSerializable("book", book);
            arguments.putBoolean("b1", b1);
            arguments.putBoolean("b2", b2);
        }

        @Override
        public int getActionId() {
            return R.id.action_newBookWeb_to_bookInfo;
        }

        @NonNull
        @Override
        public Bundle getArguments() {
            return arguments;
        }
    }
}
