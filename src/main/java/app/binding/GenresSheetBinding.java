/*
 * Gives typed access to the delete, edit and lend buttons of the genres bottom-sheet layout.
 * inflate creates the layout and passes its root to bind. bind resolves the buttons by id in a
 * fixed order. It returns a binding only when all three are present, and otherwise throws a
 * NullPointerException naming the first missing id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class GenresSheetBinding {
  private final ConstraintLayout rootView;

  public final AppCompatTextView deleteButton;

  public final AppCompatTextView editButton;

  public final AppCompatTextView lendButton;

  private GenresSheetBinding(ConstraintLayout rootView,
      AppCompatTextView deleteButton, AppCompatTextView editButton,
      AppCompatTextView lendButton) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.editButton = editButton;
    this.lendButton = lendButton;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static GenresSheetBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand, so the view given to bind is the sheet root and not
    // the parent.
    View root = inflater.inflate(R.layout.fragment_bottomsheet_genres, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static GenresSheetBinding bind(View rootView) {
    // Updated before each lookup, so a break leaves it on the failing button. A missing btn_delete
    // stops the block at the first check and is the id reported.
    int id;
    // A missing view breaks out to the exception below, naming its id.
    missingId: {
      id = R.id.btn_delete;
      AppCompatTextView deleteButton = ViewBindingHelper.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.btn_edit;
      AppCompatTextView editButton = ViewBindingHelper.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.btn_lend;
      AppCompatTextView lendButton = ViewBindingHelper.findChildViewById(rootView, id);
      if (lendButton == null) {
        break missingId;
      }

      // The sheet root must be a ConstraintLayout. Otherwise the cast throws ClassCastException
      // after every button has been found.
      return new GenresSheetBinding((ConstraintLayout) rootView, deleteButton, editButton,
          lendButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
