/*
 * Binds the book confirmation layout, whose root is a LinearLayout, to its confirm button, two
 * text views and two nested bindings. The nested bindings are one for borrowing details and one
 * for the editable book fields. bind looks up eight views in a fixed order and throws a
 * NullPointerException naming the first absent one. The included layouts are found as plain views
 * and wrapped by their own binding classes before the outer binding is built.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class ConfirmBookBinding {
  private final LinearLayout rootView;

  public final FloatingActionButton confirmButton;

  /**
   * Nested binding over the included borrowed-details layout, so its child views are reached
   * through this field.
   */
  public final BorrowedDetailsBinding borrowedInfo;

  /**
   * Nested binding over the included book-edit layout, the same type that EditBookBinding exposes.
   */
  public final BookEditBinding bookInfo;

  public final TextView duplicateText;

  public final TextView sourceText;

  /**
   * coordinatorLayout, cardStateInfo and scrollView3 are accepted but not stored. bind still
   * requires them to exist, so a layout without one of them makes bind throw even though no field
   * holds it.
   */
  private ConfirmBookBinding(LinearLayout rootView,
      FloatingActionButton confirmButton,
      ConstraintLayout coordinatorLayout, MaterialCardView cardStateInfo,
      BorrowedDetailsBinding borrowedInfo, BookEditBinding bookInfo,
      ScrollView scrollView3, TextView duplicateText,
      TextView sourceText) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.borrowedInfo = borrowedInfo;
    this.bookInfo = bookInfo;
    this.duplicateText = duplicateText;
    this.sourceText = sourceText;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ConfirmBookBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the returned view is the layout's LinearLayout root that bind
    // casts.
    View root = inflater.inflate(R.layout.fragment_confirm_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ConfirmBookBinding bind(View rootView) {
    // Tracks the id currently being resolved. If tv_source is the missing view, id equals
    // R.id.tv_source when the block is left.
    int id;
    // A missing view breaks out to the exception below, naming its id.
    missingId: {
      id = R.id.btn_confirm;
      FloatingActionButton confirmButton = ViewBindingHelper.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.coordinatorLayout;
      ConstraintLayout coordinatorLayout = ViewBindingHelper.findChildViewById(rootView, id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.cv_state_info2;
      MaterialCardView cardStateInfo = ViewBindingHelper.findChildViewById(rootView, id);
      if (cardStateInfo == null) {
        break missingId;
      }

      id = R.id.layout_borrowed;
      View layoutBorrowed = ViewBindingHelper.findChildViewById(rootView, id);
      if (layoutBorrowed == null) {
        break missingId;
      }
      // Only a found container reaches BorrowedDetailsBinding.bind, which builds the nested
      // binding from that subtree.
      BorrowedDetailsBinding binding_borrowedInfo = BorrowedDetailsBinding.bind(layoutBorrowed);

      id = R.id.ll_book_info;
      View llBookInfo = ViewBindingHelper.findChildViewById(rootView, id);
      if (llBookInfo == null) {
        break missingId;
      }
      // The ll_book_info subtree is wrapped in a BookEditBinding.
      BookEditBinding binding_bookInfo = BookEditBinding.bind(llBookInfo);

      id = R.id.scrollView3;
      ScrollView scrollView3 = ViewBindingHelper.findChildViewById(rootView, id);
      if (scrollView3 == null) {
        break missingId;
      }

      id = R.id.tv_duplicate;
      TextView duplicateText = ViewBindingHelper.findChildViewById(rootView, id);
      if (duplicateText == null) {
        break missingId;
      }

      id = R.id.tv_source;
      TextView sourceText = ViewBindingHelper.findChildViewById(rootView, id);
      if (sourceText == null) {
        break missingId;
      }

      // The root must be a LinearLayout. Any other type throws ClassCastException once all eight
      // lookups have passed.
      return new ConfirmBookBinding((LinearLayout) rootView, confirmButton, coordinatorLayout,
          cardStateInfo, binding_borrowedInfo, binding_bookInfo, scrollView3, duplicateText,
          sourceText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
