/*
 * Turns the filter screen layout into typed view references. inflate loads
 * R.layout.fragment_filter without attaching it, adds it to the parent when asked, and hands the
 * root to bind. bind looks up thirty-nine child views by id in a fixed order. If every lookup
 * returns a view, it passes them all to the private constructor, which keeps the root and sixteen
 * of them as public final fields; otherwise it throws, naming the first id that was not found.
 * Because only bind calls the private constructor, every field of a built binding refers to a view
 * that was found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

/**
 * Holds references into one inflated filter layout and keeps no other state, so each inflate or
 * bind call yields a separate instance tied to its own view tree.
 */
public final class FragmentFilterBinding {
    /**
     * The view given to bind, cast to ConstraintLayout there and returned by getRoot.
     */
    private final ConstraintLayout rootView;

    public final Button btnDone;

    public final Button btnReset;

    public final Button btnSaveFilter;

    /**
     * No single Chip found by bind is stored as a field; of the chip widgets, only these seven
     * ChipGroup references are kept.
     */
    public final ChipGroup chipGroupGenres;

    public final ChipGroup chipGroupLanguages;

    public final ChipGroup chipGroupLendState;

    public final ChipGroup chipGroupRating;

    public final ChipGroup chipGroupReadState;

    public final ChipGroup chipGroupShelves;

    public final ChipGroup chipGroupSortBy;

    public final View divider2;

    public final View divider3;

    public final ImageView ivSaved;

    public final TextView tvBookCount;

    public final TextView tvGenre;

    public final TextView tvLanguage;

    /**
     * Receives every view bind found, in bind's lookup order, but assigns only the root and the
     * public fields. The chips, the two inner layouts, the scroll view and textView40 to
     * textView43 must exist but are not kept. A new field needs both a parameter here and an
     * assignment below. The argument order in bind must match this list: many parameters share a
     * type, so a swap would still compile.
     */
    private FragmentFilterBinding(ConstraintLayout rootView, Button btnDone, Button btnReset,
            Button btnSaveFilter, Chip chip12,
            Chip chip13, Chip chip14,
            Chip chip15, Chip chip4,
            Chip chip9, Chip chipAuthor,
            Chip chipBorrowed,
            Chip chipDateCreated,
            ChipGroup chipGroupGenres, ChipGroup chipGroupLanguages,
            ChipGroup chipGroupLendState, ChipGroup chipGroupRating,
            ChipGroup chipGroupReadState, ChipGroup chipGroupShelves,
            ChipGroup chipGroupSortBy, Chip chipLent,
            Chip chipOwned,
            Chip chipRead,
            Chip chipReading,
            Chip chipTitle,
            Chip chipUnread, ConstraintLayout clFilters,
            ConstraintLayout constraintLayout3, View divider2, View divider3, ImageView ivSaved,
            ScrollView scrollView2, TextView textView40, TextView textView41, TextView textView42,
            TextView textView43, TextView tvBookCount, TextView tvGenre, TextView tvLanguage,
            TextView tvShelves) {
        this.rootView = rootView;
        this.btnDone = btnDone;
        this.btnReset = btnReset;
        this.btnSaveFilter = btnSaveFilter;
        this.chipGroupGenres = chipGroupGenres;
        this.chipGroupLanguages = chipGroupLanguages;
        this.chipGroupLendState = chipGroupLendState;
        this.chipGroupRating = chipGroupRating;
        this.chipGroupReadState = chipGroupReadState;
        this.chipGroupShelves = chipGroupShelves;
        this.chipGroupSortBy = chipGroupSortBy;
        this.divider2 = divider2;
        this.divider3 = divider3;
        this.ivSaved = ivSaved;
        this.tvBookCount = tvBookCount;
        this.tvGenre = tvGenre;
        this.tvLanguage = tvLanguage;
    }

    /**
     * Returns the exact view bind was given, cast to ConstraintLayout; no lookup happens here.
     */
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates and binds in one step; when attachToParent is true, parent must be non-null or
     * addView throws a NullPointerException.
     */
    public static FragmentFilterBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with false lets the inflater use parent for the root's layout parameters
        // without adding the root, so the explicit addView below is the only place the root is
        // attached.
        View root = inflater.inflate(R.layout.fragment_filter, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any addView, so if a required view is missing, the exception is thrown
        // with the root already attached to parent.
        return bind(root);
    }

    /**
     * Works on any already inflated view, not only one from inflate. The root must be a
     * ConstraintLayout, or the cast at the end throws ClassCastException, and that cast happens
     * only after all lookups succeed.
     */
    public static FragmentFilterBinding bind(View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // The return inside the block exits on success, so code after the block runs only through
        // a break, with id still holding the lookup that failed.
        missingId: {
            // Each step stores the id before its lookup, so id always names the view being sought;
            // moving an assignment after its lookup would make a failure report the previous id.
            id = R.id.btnDone;
            Button btnDone = ViewBindingHelper.findChildViewById(rootView, id);
            if (btnDone == null) {
                break missingId;
            }

            id = R.id.btn_reset;
            Button btnReset = ViewBindingHelper.findChildViewById(rootView, id);
            if (btnReset == null) {
                break missingId;
            }

            id = R.id.btn_save_filter;
            Button btnSaveFilter = ViewBindingHelper.findChildViewById(rootView, id);
            if (btnSaveFilter == null) {
                break missingId;
            }

            // A null from the lookup counts as missing. A view that exists under the id but is not
            // a Chip is not caught by this check; it would surface as a ClassCastException at this
            // assignment, not as the missing-view message.
            id = R.id.chip12;
            Chip chip12 = ViewBindingHelper.findChildViewById(rootView, id);
            if (chip12 == null) {
                break missingId;
            }

            id = R.id.chip13;
            Chip chip13 = ViewBindingHelper.findChildViewById(rootView, id);
            if (chip13 == null) {
                break missingId;
            }

            id = R.id.chip14;
            Chip chip14 = ViewBindingHelper.findChildViewById(rootView, id);
            if (chip14 == null) {
                break missingId;
            }

            id = R.id.chip15;
            Chip chip15 = ViewBindingHelper.findChildViewById(rootView, id);
            if (chip15 == null) {
                break missingId;
            }

            id = R.id.chip4;
            Chip chip4 = ViewBindingHelper.findChildViewById(rootView, id);
            if (chip4 == null) {
                break missingId;
            }

            id = R.id.chip9;
            Chip chip9 = ViewBindingHelper.findChildViewById(rootView, id);
            if (chip9 == null) {
                break missingId;
            }

            id = R.id.chip_author;
            Chip chipAuthor = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipAuthor == null) {
                break missingId;
            }

            id = R.id.chip_borrowed;
            Chip chipBorrowed = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipBorrowed == null) {
                break missingId;
            }

            id = R.id.chip_date_created;
            Chip chipDateCreated = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipDateCreated == null) {
                break missingId;
            }

            // The order decides only what gets reported: if both a chip above and a group here are
            // missing, the message names the chip, because the first null ends the sequence.
            id = R.id.chipGroupGenres;
            ChipGroup chipGroupGenres = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipGroupGenres == null) {
                break missingId;
            }

            id = R.id.chipGroupLanguages;
            ChipGroup chipGroupLanguages = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipGroupLanguages == null) {
                break missingId;
            }

            id = R.id.chipGroupLendState;
            ChipGroup chipGroupLendState = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipGroupLendState == null) {
                break missingId;
            }

            id = R.id.chipGroupRating;
            ChipGroup chipGroupRating = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipGroupRating == null) {
                break missingId;
            }

            id = R.id.chipGroupReadState;
            ChipGroup chipGroupReadState = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipGroupReadState == null) {
                break missingId;
            }

            id = R.id.chipGroupShelves;
            ChipGroup chipGroupShelves = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipGroupShelves == null) {
                break missingId;
            }

            id = R.id.chipGroupSortBy;
            ChipGroup chipGroupSortBy = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipGroupSortBy == null) {
                break missingId;
            }

            id = R.id.chip_lent;
            Chip chipLent = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipLent == null) {
                break missingId;
            }

            id = R.id.chip_owned;
            Chip chipOwned = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipOwned == null) {
                break missingId;
            }

            id = R.id.chip_read;
            Chip chipRead = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipRead == null) {
                break missingId;
            }

            id = R.id.chip_reading;
            Chip chipReading = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipReading == null) {
                break missingId;
            }

            id = R.id.chip_title;
            Chip chipTitle = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipTitle == null) {
                break missingId;
            }

            id = R.id.chip_unread;
            Chip chipUnread = ViewBindingHelper.findChildViewById(rootView, id);
            if (chipUnread == null) {
                break missingId;
            }

            // Layout containers and the scroll view are required just like the widgets, so
            // removing or renaming any of them in the layout makes bind throw even though no field
            // exposes them.
            id = R.id.cl_filters;
            ConstraintLayout clFilters = ViewBindingHelper.findChildViewById(rootView, id);
            if (clFilters == null) {
                break missingId;
            }

            id = R.id.constraintLayout3;
            ConstraintLayout constraintLayout3 = ViewBindingHelper.findChildViewById(rootView, id);
            if (constraintLayout3 == null) {
                break missingId;
            }

            id = R.id.divider2;
            View divider2 = ViewBindingHelper.findChildViewById(rootView, id);
            if (divider2 == null) {
                break missingId;
            }

            id = R.id.divider3;
            View divider3 = ViewBindingHelper.findChildViewById(rootView, id);
            if (divider3 == null) {
                break missingId;
            }

            id = R.id.iv_saved;
            ImageView ivSaved = ViewBindingHelper.findChildViewById(rootView, id);
            if (ivSaved == null) {
                break missingId;
            }

            id = R.id.scrollView2;
            ScrollView scrollView2 = ViewBindingHelper.findChildViewById(rootView, id);
            if (scrollView2 == null) {
                break missingId;
            }

            // textView40 to textView43 follow the same rule: required, passed to the constructor,
            // and not kept.
            id = R.id.textView40;
            TextView textView40 = ViewBindingHelper.findChildViewById(rootView, id);
            if (textView40 == null) {
                break missingId;
            }

            id = R.id.textView41;
            TextView textView41 = ViewBindingHelper.findChildViewById(rootView, id);
            if (textView41 == null) {
                break missingId;
            }

            id = R.id.textView42;
            TextView textView42 = ViewBindingHelper.findChildViewById(rootView, id);
            if (textView42 == null) {
                break missingId;
            }

            id = R.id.textView43;
            TextView textView43 = ViewBindingHelper.findChildViewById(rootView, id);
            if (textView43 == null) {
                break missingId;
            }

            // tvBookCount, tvGenre and tvLanguage are the only text views kept as fields;
            // tvShelves, looked up last, is not.
            id = R.id.tv_book_count;
            TextView tvBookCount = ViewBindingHelper.findChildViewById(rootView, id);
            if (tvBookCount == null) {
                break missingId;
            }

            id = R.id.tvGenre;
            TextView tvGenre = ViewBindingHelper.findChildViewById(rootView, id);
            if (tvGenre == null) {
                break missingId;
            }

            id = R.id.tvLanguage;
            TextView tvLanguage = ViewBindingHelper.findChildViewById(rootView, id);
            if (tvLanguage == null) {
                break missingId;
            }

            id = R.id.tvShelves;
            TextView tvShelves = ViewBindingHelper.findChildViewById(rootView, id);
            if (tvShelves == null) {
                break missingId;
            }

            // Reached only when all thirty-nine lookups returned a view; the arguments follow the
            // constructor's parameters one to one.
            return new FragmentFilterBinding((ConstraintLayout) rootView, btnDone, btnReset,
                    btnSaveFilter, chip12, chip13, chip14, chip15, chip4, chip9, chipAuthor,
                    chipBorrowed, chipDateCreated, chipGroupGenres, chipGroupLanguages,
                    chipGroupLendState, chipGroupRating, chipGroupReadState, chipGroupShelves,
                    chipGroupSortBy, chipLent, chipOwned, chipRead, chipReading, chipTitle,
                    chipUnread, clFilters, constraintLayout3, divider2, divider3, ivSaved,
                    scrollView2, textView40, textView41, textView42, textView43, tvBookCount,
                    tvGenre, tvLanguage, tvShelves);
        }
        // Example: if btnDone was found and btn_reset was not, id is R.id.btn_reset and
        // getResourceName yields its full name in the form <package>:id/btn_reset. It throws
        // Resources.NotFoundException if id is not a known resource.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a partly filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
