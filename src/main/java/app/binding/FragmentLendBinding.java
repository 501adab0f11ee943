/*
 * Binds R.layout.fragment_lend, whose root must be a LinearLayout, and builds it from three nested
 * bindings. The views found under card_book_info, layout_borrowed and layout_lend are each passed
 * to that binding's own bind. inflate loads the layout and calls bind. bind checks five ids in
 * order and throws, naming the first missing one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;
import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class FragmentLendBinding {
    private final LinearLayout rootView;

    /**
     * Nested bindings are built once in bind and give typed access to the views inside the
     * included sections.
     */
    public final CardBookInfoBinding cardBookInfo;

    public final BorrowedDetailsBinding layoutBorrowed;

    public final LendLayoutBinding layoutLend;

    /**
     * cvBorrowed and cvLend must be found by bind but are not kept; only the root and the three
     * nested bindings are stored.
     */
    private FragmentLendBinding(LinearLayout rootView, CardBookInfoBinding cardBookInfo,
            MaterialCardView cvBorrowed, MaterialCardView cvLend,
            BorrowedDetailsBinding layoutBorrowed, LendLayoutBinding layoutLend) {
        this.rootView = rootView;
        this.cardBookInfo = cardBookInfo;
        this.layoutBorrowed = layoutBorrowed;
        this.layoutLend = layoutLend;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentLendBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // parent only supplies layout parameters; addView below attaches the root and needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.fragment_lend, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentLendBinding bind(View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        missingId: {
            id = R.id.card_book_info;
            View cardBookInfo = ViewBindingHelper.findChildViewById(rootView, id);
            if (cardBookInfo == null) {
                break missingId;
            }
            // The nested bind runs as soon as its view is found, so anything it throws comes
            // before cv_borrowed and the later ids are checked.
            CardBookInfoBinding binding_cardBookInfo = CardBookInfoBinding.bind(cardBookInfo);

            id = R.id.cv_borrowed;
            MaterialCardView cvBorrowed = ViewBindingHelper.findChildViewById(rootView, id);
            if (cvBorrowed == null) {
                break missingId;
            }

            id = R.id.cv_lend;
            MaterialCardView cvLend = ViewBindingHelper.findChildViewById(rootView, id);
            if (cvLend == null) {
                break missingId;
            }

            id = R.id.layout_borrowed;
            View layoutBorrowed = ViewBindingHelper.findChildViewById(rootView, id);
            if (layoutBorrowed == null) {
                break missingId;
            }
            // Same ordering as above: this nested bind runs before layout_lend is looked up.
            BorrowedDetailsBinding binding_layoutBorrowed = BorrowedDetailsBinding.bind(layoutBorrowed);

            id = R.id.layout_lend;
            View layoutLend = ViewBindingHelper.findChildViewById(rootView, id);
            if (layoutLend == null) {
                break missingId;
            }
            LendLayoutBinding binding_layoutLend = LendLayoutBinding.bind(layoutLend);

            // The root is cast to LinearLayout only here, after every lookup and nested bind has
            // succeeded.
            return new FragmentLendBinding((LinearLayout) rootView, binding_cardBookInfo,
                    cvBorrowed, cvLend,
                    binding_layoutBorrowed, binding_layoutLend);
        }
        // id holds the failed lookup; getResourceName throws Resources.NotFoundException if it is
        // not a known resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
