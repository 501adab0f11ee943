/*
 * Gives typed access to the delete, organize and rename buttons of the shelves bottom-sheet
 * layout. inflate builds the layout and forwards its root to bind. bind finds the three buttons by
 * id in order. It returns them in one binding, or throws a NullPointerException whose message
 * carries the resource name of the first one it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class ShelvesSheetBinding {
  private final ConstraintLayout rootView;

  public final AppCompatTextView deleteButton;

  public final AppCompatTextView organizeButton;

  public final AppCompatTextView renameButton;

  private ShelvesSheetBinding(ConstraintLayout rootView,
      AppCompatTextView deleteButton, AppCompatTextView organizeButton,
      AppCompatTextView renameButton) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.organizeButton = organizeButton;
    this.renameButton = renameButton;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ShelvesSheetBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The root is inflated without attaching, so bind always gets the sheet's own ConstraintLayout
    // root, and it is added to the parent only when asked.
    View root = inflater.inflate(R.layout.fragment_bottomsheet_shelves, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ShelvesSheetBinding bind(View rootView) {
    // Keeps the id of the lookup in progress. If btn_organize is missing, id equals
    // R.id.btn_organize when the block is left, and that name goes into the message.
    int id;
    // A missing view breaks out to the exception below, naming its id.
    missingId: {
      id = R.id.btn_delete;
      AppCompatTextView deleteButton = ViewBindingHelper.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.btn_organize;
      AppCompatTextView organizeButton = ViewBindingHelper.findChildViewById(rootView, id);
      if (organizeButton == null) {
        break missingId;
      }

      id = R.id.btn_rename;
      AppCompatTextView renameButton = ViewBindingHelper.findChildViewById(rootView, id);
      if (renameButton == null) {
        break missingId;
      }

      // Reached only when all three buttons exist. A root of any type other than ConstraintLayout
      // fails here with ClassCastException.
      return new ShelvesSheetBinding((ConstraintLayout) rootView, deleteButton, organizeButton,
          renameButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
