/*
 * Binds the edit-book layout, rooted in a LinearLayout, to its done button and a nested binding
 * for the book fields. inflate creates the layout and passes the root to bind. bind resolves
 * btn_done_editing, coordinatorLayout and ll_book_info in that order and throws a
 * NullPointerException naming the first absent one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class EditBookBinding {
  private final LinearLayout rootView;

  public final FloatingActionButton doneButton;

  public final BookEditBinding bookInfo;

  /**
   * coordinatorLayout is required by bind but not stored, so the layout must still contain that id
   * for binding to succeed.
   */
  private EditBookBinding(LinearLayout rootView,
      FloatingActionButton doneButton, ConstraintLayout coordinatorLayout,
      BookEditBinding bookInfo) {
    this.rootView = rootView;
    this.doneButton = doneButton;
    this.bookInfo = bookInfo;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static EditBookBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating unattached keeps the returned view as the LinearLayout root used by bind.
    View root = inflater.inflate(R.layout.fragment_edit_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static EditBookBinding bind(View rootView) {
    // Set before each lookup so the exception names the failing view. With ll_book_info absent,
    // the message names ll_book_info.
    int id;
    // A missing view breaks out to the exception below, naming its id.
    missingId: {
      id = R.id.btn_done_editing;
      FloatingActionButton doneButton = ViewBindingHelper.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.coordinatorLayout;
      ConstraintLayout coordinatorLayout = ViewBindingHelper.findChildViewById(rootView, id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.ll_book_info;
      View llBookInfo = ViewBindingHelper.findChildViewById(rootView, id);
      if (llBookInfo == null) {
        break missingId;
      }
      // The found container is wrapped by BookEditBinding, the same nested type that
      // ConfirmBookBinding uses for its book fields.
      BookEditBinding binding_bookInfo = BookEditBinding.bind(llBookInfo);

      // A root that is not a LinearLayout throws ClassCastException here, after all lookups
      // succeed.
      return new EditBookBinding((LinearLayout) rootView, doneButton, coordinatorLayout,
          binding_bookInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
