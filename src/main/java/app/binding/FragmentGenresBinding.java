/*
 * Turns the genres screen layout into typed view references. inflate loads
 * R.layout.fragment_genres and hands the root to bind, which requires seven child views in a fixed
 * order and throws, naming the first missing id. The root itself must be a CoordinatorLayout; it
 * fills both getRoot and the public coordinatorLayout field.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class FragmentGenresBinding {
    private final CoordinatorLayout rootView;

    public final CoordinatorLayout coordinatorLayout;

    public final FloatingActionButton fbtnMerge;

    public final ImageView imageView7;

    public final ImageView imageView8;

    public final ImageView imageView9;

    public final RecyclerView rvGenres;

    public final TextView tvMessage;

    /**
     * constraintLayout is checked by bind but not stored.
     */
    private FragmentGenresBinding(CoordinatorLayout rootView, ConstraintLayout constraintLayout,
            CoordinatorLayout coordinatorLayout,
            FloatingActionButton fbtnMerge, ImageView imageView7, ImageView imageView8,
            ImageView imageView9, RecyclerView rvGenres, TextView tvMessage) {
        this.rootView = rootView;
        this.coordinatorLayout = coordinatorLayout;
        this.fbtnMerge = fbtnMerge;
        this.imageView7 = imageView7;
        this.imageView8 = imageView8;
        this.imageView9 = imageView9;
        this.rvGenres = rvGenres;
        this.tvMessage = tvMessage;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static FragmentGenresBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // parent only supplies layout parameters here; attaching is done by addView below, which
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_genres, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any addView, so a missing view throws with the root already attached.
        return bind(root);
    }

    /**
     * Accepts any inflated view. Each lookup records its id first, so the message after the block
     * names the lookup that returned null.
     */
    public static FragmentGenresBinding bind(View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        missingId: {
            // The view under the id constraintLayout is required but not kept.
            id = R.id.constraintLayout;
            ConstraintLayout constraintLayout = ViewBindingHelper.findChildViewById(rootView, id);
            if (constraintLayout == null) {
                break missingId;
            }

            // The root is cast in the middle of the lookups, right after constraintLayout is
            // found. A missing constraintLayout is therefore reported first, but a root of another
            // type throws ClassCastException before fbtn_merge is checked.
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

            id = R.id.fbtn_merge;
            FloatingActionButton fbtnMerge = ViewBindingHelper.findChildViewById(rootView, id);
            if (fbtnMerge == null) {
                break missingId;
            }

            id = R.id.imageView7;
            ImageView imageView7 = ViewBindingHelper.findChildViewById(rootView, id);
            if (imageView7 == null) {
                break missingId;
            }

            id = R.id.imageView8;
            ImageView imageView8 = ViewBindingHelper.findChildViewById(rootView, id);
            if (imageView8 == null) {
                break missingId;
            }

            id = R.id.imageView9;
            ImageView imageView9 = ViewBindingHelper.findChildViewById(rootView, id);
            if (imageView9 == null) {
                break missingId;
            }

            id = R.id.rv_genres;
            // rvGenres is only located here; any adapter or layout manager has to be set by
            // whoever holds the binding.
            RecyclerView rvGenres = ViewBindingHelper.findChildViewById(rootView, id);
            if (rvGenres == null) {
                break missingId;
            }

            id = R.id.tv_message;
            TextView tvMessage = ViewBindingHelper.findChildViewById(rootView, id);
            if (tvMessage == null) {
                break missingId;
            }

            // The root fills both the root and the coordinatorLayout parameter, so getRoot() and
            // coordinatorLayout return the same view.
            return new FragmentGenresBinding(coordinatorLayout, constraintLayout,
                    coordinatorLayout,
                    fbtnMerge, imageView7, imageView8, imageView9, rvGenres, tvMessage);
        }
        // id holds the lookup that failed; getResourceName turns it into the <package>:id/<name>
        // form and throws Resources.NotFoundException for an unknown id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
