/*
 * Binds R.layout.fragment_new_book_manually, whose root must be a LinearLayout, and exposes its
 * FloatingActionButton and two included sections as nested bindings. bind checks five ids in order
 * and builds a BorrowedDetailsBinding and a BookEditBinding from the included views as soon as
 * each is found. It throws, naming the first missing id. Each exposed reference is stored under
 * two field names that point to the same object.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class FragmentNewBookManuallyBinding {
    private final LinearLayout rootView;

    public final FloatingActionButton btnDoneEditing;

    public final BorrowedDetailsBinding layoutBorrowed;

    public final BookEditBinding llBookInfo;

    /** The names FragmentNewBookManually uses for btnDoneEditing, layoutBorrowed and llBookInfo. */
    public final FloatingActionButton btnSave;

    public final BorrowedDetailsBinding lendSection;

    public final BookEditBinding bookDetails;

    /**
     * The pairs below are assigned from the same arguments, so btnSave == btnDoneEditing,
     * lendSection == layoutBorrowed and bookDetails == llBookInfo; changing one field's type or
     * source means changing its partner too. coordinatorLayout and cvStateInfo2 must exist but are
     * not kept.
     */
    private FragmentNewBookManuallyBinding(LinearLayout rootView,
            FloatingActionButton btnDoneEditing, ConstraintLayout coordinatorLayout,
            MaterialCardView cvStateInfo2, BorrowedDetailsBinding layoutBorrowed,
            BookEditBinding llBookInfo) {
        this.rootView = rootView;
        this.btnDoneEditing = btnDoneEditing;
        this.layoutBorrowed = layoutBorrowed;
        this.llBookInfo = llBookInfo;
        this.btnSave = btnDoneEditing;
        this.lendSection = layoutBorrowed;
        this.bookDetails = llBookInfo;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentNewBookManuallyBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // parent only supplies layout parameters; addView below attaches the root and needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.fragment_new_book_manually, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentNewBookManuallyBinding bind(View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        missingId: {
            id = R.id.btn_done_editing;
            FloatingActionButton btnDoneEditing = ViewBindingHelper.findChildViewById(rootView, id);
            if (btnDoneEditing == null) {
                break missingId;
            }

            // The view under the id coordinatorLayout is looked up as a ConstraintLayout; a view
            // of another type there would fail at this assignment, not with the missing-view
            // message.
            id = R.id.coordinatorLayout;
            ConstraintLayout coordinatorLayout = ViewBindingHelper.findChildViewById(rootView, id);
            if (coordinatorLayout == null) {
                break missingId;
            }

            id = R.id.cv_state_info2;
            MaterialCardView cvStateInfo2 = ViewBindingHelper.findChildViewById(rootView, id);
            if (cvStateInfo2 == null) {
                break missingId;
            }

            id = R.id.layout_borrowed;
            View layoutBorrowed = ViewBindingHelper.findChildViewById(rootView, id);
            if (layoutBorrowed == null) {
                break missingId;
            }
            // The nested bind runs as soon as its view is found, so anything it throws comes
            // before llBookInfo is checked.
            BorrowedDetailsBinding binding_layoutBorrowed = BorrowedDetailsBinding.bind(layoutBorrowed);

            id = R.id.llBookInfo;
            View llBookInfo = ViewBindingHelper.findChildViewById(rootView, id);
            if (llBookInfo == null) {
                break missingId;
            }
            BookEditBinding binding_llBookInfo = BookEditBinding.bind(llBookInfo);

            // The root is cast to LinearLayout only after every lookup and nested bind has
            // succeeded.
            return new FragmentNewBookManuallyBinding((LinearLayout) rootView, btnDoneEditing, coordinatorLayout,
                    cvStateInfo2,
                    binding_layoutBorrowed, binding_llBookInfo);
        }
        // id holds the failed lookup; getResourceName throws Resources.NotFoundException if it is
        // not a known resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
