/*
 * Finds the eleven views of the lend layout under its root and holds them in final fields; bind
 * returns a binding only when every one is present. The lookups run in the constructor's parameter
 * order, and id always holds the one being looked up, so the first missing view decides the error.
 * Both content groups are found together, so a screen can switch between them through this one
 * binding.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbera.booklibrary.R;

/**
 * Binds lend_layout: lendContent (lend to a name until a date) and lentContent (to whom, since
 * when, until when, and the "Returned" button); one of the two shows.
 */
public final class LendLayoutBinding {
    public final View lendContent;

    public final View lentContent;

    public final Button lendButton;

    public final Button returnButton;

    public final EditText lentToInput;

    /**
     * Typed as a plain View, so any view type carrying this id binds without a cast.
     */
    public final View lentDeadlineButton;

    public final TextView lentDeadlineText;

    public final TextView returnDateText;

    public final TextView lentToText;

    public final TextView lentAtText;

    public final ImageView reminderIcon;

    /**
     * Private, so only bind builds instances; that is what keeps every field non-null.
     */
    private LendLayoutBinding(View lendContent, View lentContent, Button lendButton,
            Button returnButton, EditText lentToInput, View lentDeadlineButton,
            TextView lentDeadlineText, TextView returnDateText, TextView lentToText,
            TextView lentAtText, ImageView reminderIcon) {
        this.lendContent = lendContent;
        this.lentContent = lentContent;
        this.lendButton = lendButton;
        this.returnButton = returnButton;
        this.lentToInput = lentToInput;
        this.lentDeadlineButton = lentDeadlineButton;
        this.lentDeadlineText = lentDeadlineText;
        this.returnDateText = returnDateText;
        this.lentToText = lentToText;
        this.lentAtText = lentAtText;
        this.reminderIcon = reminderIcon;
    }

    /**
     * findViewById searches rootView and its whole subtree, so the views may sit at any depth, and
     * the root itself can match.
     */
    public static LendLayoutBinding bind(View rootView) {
        int id;
        // On a null lookup, break leaves the block with id still set to that view, which skips the
        // constructor call.
        missingId: {
            id = R.id.lend_content;
            View lendContent = rootView.findViewById(id);
            if (lendContent == null) {
                break missingId;
            }

            id = R.id.lent_content;
            View lentContent = rootView.findViewById(id);
            if (lentContent == null) {
                break missingId;
            }

            id = R.id.btn_lend;
            // A view under btn_lend that is not a Button makes this assignment throw
            // ClassCastException, not the missing-view error.
            Button lendButton = rootView.findViewById(id);
            if (lendButton == null) {
                break missingId;
            }

            id = R.id.btn_return;
            Button returnButton = rootView.findViewById(id);
            if (returnButton == null) {
                break missingId;
            }

            id = R.id.et_lent_to;
            EditText lentToInput = rootView.findViewById(id);
            if (lentToInput == null) {
                break missingId;
            }

            id = R.id.btn_lent_deadline;
            View lentDeadlineButton = rootView.findViewById(id);
            if (lentDeadlineButton == null) {
                break missingId;
            }

            id = R.id.tv_lent_deadline;
            TextView lentDeadlineText = rootView.findViewById(id);
            if (lentDeadlineText == null) {
                break missingId;
            }

            id = R.id.tv_return_date;
            TextView returnDateText = rootView.findViewById(id);
            if (returnDateText == null) {
                break missingId;
            }

            id = R.id.tv_lent_to;
            TextView lentToText = rootView.findViewById(id);
            if (lentToText == null) {
                break missingId;
            }

            id = R.id.tv_lent_at;
            TextView lentAtText = rootView.findViewById(id);
            if (lentAtText == null) {
                break missingId;
            }

            id = R.id.iv_reminder;
            ImageView reminderIcon = rootView.findViewById(id);
            if (reminderIcon == null) {
                break missingId;
            }

            // Reached only after all eleven lookups returned non-null.
            return new LendLayoutBinding(lendContent, lentContent, lendButton, returnButton,
                    lentToInput, lentDeadlineButton, lentDeadlineText, returnDateText, lentToText,
                    lentAtText, reminderIcon);
        }
        // Example: with btn_return absent, id is R.id.btn_return and the message ends in that
        // entry's package:id/btn_return name, although btn_lend and the views before it were
        // found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
