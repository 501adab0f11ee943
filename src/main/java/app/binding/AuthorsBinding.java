/*
 * Gives typed access to the views of the fragment_authors layout. inflate builds the layout and
 * passes its root to bind, which fetches four required children by resource ID in a fixed order
 * and either returns a filled instance or throws naming the first ID it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class AuthorsBinding {

    @NonNull
    private final CoordinatorLayout rootLayout;

    @NonNull
    public final CoordinatorLayout contentLayout;

    @NonNull
    public final FloatingActionButton mergeButton;

    @NonNull
    public final ImageView authorImage;

    @NonNull
    public final RecyclerView authorsList;

    @NonNull
    public final TextView messageText;

    private AuthorsBinding(
            @NonNull CoordinatorLayout rootLayout,
            @NonNull CoordinatorLayout contentLayout,
            @NonNull FloatingActionButton mergeButton,
            @NonNull ImageView authorImage,
            @NonNull RecyclerView authorsList,
            @NonNull TextView messageText
    ) {
        this.rootLayout = rootLayout;
        this.contentLayout = contentLayout;
        this.mergeButton = mergeButton;
        this.authorImage = authorImage;
        this.authorsList = authorsList;
        this.messageText = messageText;
    }

    /**
     * Returns the same object as contentLayout, because bind passes the one root view for both.
     */
    @NonNull
    public CoordinatorLayout getRootLayout() {
        return rootLayout;
    }

    public static AuthorsBinding bind(View view) {
        int id;
        // The root must itself be a CoordinatorLayout; any other type fails here with a
        // ClassCastException before any child is looked up.
        CoordinatorLayout contentLayout = (CoordinatorLayout) view;
        // id is set before each lookup, so after a null result it still holds the failing ID for
        // the message at the end.
        id = R.id.fbtn_merge;
        FloatingActionButton mergeButton = ViewBindingHelper.findChildViewById(view, id);
        if(mergeButton != null) {
            id = R.id.iv_author;
            ImageView authorImage = ViewBindingHelper.findChildViewById(view, id);
            if(authorImage != null) {
                id = R.id.rv_authors;
                RecyclerView authorsList = ViewBindingHelper.findChildViewById(view, id);
                if(authorsList != null) {
                    id = R.id.tv_message;
                    TextView messageText = ViewBindingHelper.findChildViewById(view, id);
                    if(messageText != null) {
                        return new AuthorsBinding((CoordinatorLayout) view,
                                contentLayout,
                                mergeButton, authorImage,
                                authorsList, messageText
                        );
                    }
                }
            }
        }

        // Reached only when a lookup returned null; getResourceName turns the int ID into its
        // resource name, so the message names the missing view rather than a number.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static AuthorsBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false so the parent only supplies layout parameters; the
        // view is added by hand below, which needs a non-null parent when attachToParent is true.
        View view = inflater.inflate(R.layout.fragment_authors, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        return AuthorsBinding.bind(view);
    }
}
