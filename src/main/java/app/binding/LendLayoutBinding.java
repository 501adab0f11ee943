package app.binding;

import android.view.View;
import android.widget.TextView;

import com.dalbera.booklibrary.R;

/**
 * Binds lend_layout: lendContent (lending a book) and lentContent (to whom, since when, until
 * when); one of the two shows.
 */
public final class LendLayoutBinding {
    public final View lendContent;

    public final View lentContent;

    public final TextView lentToText;

    public final TextView lentAtText;

    public final TextView returnDateText;

    private LendLayoutBinding(View lendContent, View lentContent, TextView lentToText,
            TextView lentAtText, TextView returnDateText) {
        this.lendContent = lendContent;
        this.lentContent = lentContent;
        this.lentToText = lentToText;
        this.lentAtText = lentAtText;
        this.returnDateText = returnDateText;
    }

    public static LendLayoutBinding bind(View rootView) {
        int[] ids = {R.id.lend_content, R.id.lent_content, R.id.tv_lent_to, R.id.tv_lent_at,
                R.id.tv_return_date};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = rootView.findViewById(ids[i]);
            if (views[i] == null) {
                throw new NullPointerException("Missing required view with ID: "
                        .concat(rootView.getResources().getResourceName(ids[i])));
            }
        }
        return new LendLayoutBinding(views[0], views[1], (TextView) views[2], (TextView) views[3],
                (TextView) views[4]);
    }
}
