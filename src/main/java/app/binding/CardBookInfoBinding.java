/*
 * Finds the title, authors and cover views under a card root and wraps them; bind either returns
 * all three or throws.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbera.booklibrary.R;

/**
 * Binds card_book_info, the book's cover, title and authors at the top of the lend screen.
 */
public final class CardBookInfoBinding {
    public final TextView title;

    public final TextView authors;

    public final ImageView coverImage;

    private CardBookInfoBinding(TextView title, TextView authors, ImageView coverImage) {
        this.title = title;
        this.authors = authors;
        this.coverImage = coverImage;
    }

    public static CardBookInfoBinding bind(View rootView) {
        int id;
        // The labeled block lets each missing view jump to the shared error path while id still
        // holds that view's id. The lookups run title, authors, cover, so only the first missing
        // view is reported.
        missingId: {
            id = R.id.tv_title;
            TextView title = rootView.findViewById(id);
            if (title == null) {
                break missingId;
            }

            id = R.id.tv_authors;
            TextView authors = rootView.findViewById(id);
            if (authors == null) {
                break missingId;
            }

            id = R.id.iv_cover;
            ImageView coverImage = rootView.findViewById(id);
            if (coverImage == null) {
                break missingId;
            }

            return new CardBookInfoBinding(title, authors, coverImage);
        }
        // getResourceName turns the id into its package:id/name form, for example one ending in
        // id/tv_authors.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
