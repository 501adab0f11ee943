/*
 * Binds the single-ISBN confirmation layout to its confirm button and the LinearLayout that holds
 * results. inflate creates the layout and calls bind. bind finds btn_confirm, treats the
 * ConstraintLayout root as the coordinator, and then finds ll_results. It throws a
 * NullPointerException naming whichever of the two ids is missing.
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

public final class ConfirmBooksSingleIsbnBinding {
  private final ConstraintLayout rootView;

  public final FloatingActionButton confirmButton;

  public final LinearLayout resultsLayout;

  /**
   * coordinatorLayout is the root itself and is not kept as a separate field. getRoot returns the
   * same object.
   */
  private ConfirmBooksSingleIsbnBinding(ConstraintLayout rootView,
      FloatingActionButton confirmButton,
      ConstraintLayout coordinatorLayout, LinearLayout resultsLayout) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.resultsLayout = resultsLayout;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ConfirmBooksSingleIsbnBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the ConstraintLayout root and not the parent.
    View root = inflater.inflate(R.layout.fragment_confirm_books_single_isbn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ConfirmBooksSingleIsbnBinding bind(View rootView) {
    int id;
    // A missing view breaks out to the exception below, naming its id.
    missingId: {
      id = R.id.btn_confirm;
      FloatingActionButton confirmButton = ViewBindingHelper.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      // The cast comes after the btn_confirm lookup. A missing button is therefore reported before
      // a wrong root type, which throws ClassCastException.
      ConstraintLayout coordinatorLayout = (ConstraintLayout) rootView;

      id = R.id.ll_results;
      LinearLayout resultsLayout = ViewBindingHelper.findChildViewById(rootView, id);
      if (resultsLayout == null) {
        break missingId;
      }

      return new ConfirmBooksSingleIsbnBinding((ConstraintLayout) rootView, confirmButton,
          coordinatorLayout, resultsLayout);
    }
    // id holds R.id.btn_confirm or R.id.ll_results, whichever lookup broke out, and is turned into
    // its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
