/*
 * Builds the NavDirections from the confirm list to one book's confirm screen, carrying that Book
 * as a Serializable under "book".
 */
package navargs;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.dalbera.booklibrary.R;
import com.dalbera.booklibrary.room.Book;

/** Actions from confirmBooksFragment. */
public final class ConfirmBooksFragmentDirections {
    /**
     * Private, so the class serves only through its static factory.
     */
    private ConfirmBooksFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionConfirmBooksFragmentToConfirmBookFragment(@NonNull Book book) {
        return new NavDirections() {
            @Override
            public int getActionId() {
                return R.id.action_confirmBooksFragment_to_confirmBookFragment;
            }

            @NonNull
            @Override
            public Bundle getArguments() {
                // A new Bundle is built on every getArguments call, so a caller that changes one
                // leaves later calls unaffected.
                Bundle bundle = new Bundle();
                bundle.putSerializable("book", book);
                return bundle;
            }
        };
    }
}
