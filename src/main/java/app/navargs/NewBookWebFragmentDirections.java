/*
 * Offers one action, to the book info screen, and the private constructors leave the factory as
 * the only way to build it. The argument bundle is filled once in the constructor. getArguments
 * returns that same bundle each time, so any change made to it stays.
 */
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
            boolean notInLibrary, boolean isSaved) {
        return new ActionNewBookWebToBookInfo(book, notInLibrary, isSaved);
    }

    /** Opens bookInfoFragment for a found book. */
    public static final class ActionNewBookWebToBookInfo implements NavDirections {
        private final Bundle arguments = new Bundle();

        private ActionNewBookWebToBookInfo(Book book, boolean notInLibrary, boolean isSaved) {
            // Uses the same keys as the other info-screen actions, and FragmentBookInfo reads
            // them.
            arguments.putSerializable("book", book);
            arguments.putBoolean("notInLibrary", notInLibrary);
            arguments.putBoolean("isSaved", isSaved);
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
