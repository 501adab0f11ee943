/*
 * Looks up the child views of an already inflated borrowing section and keeps them in final
 * fields. bind checks seven IDs one at a time. The first lookup that yields null ends the search
 * and throws with that ID's resource name, so the private constructor is reached only when all
 * seven are present. The constructor stores five views, each under several field names, so
 * deadlineText, borrowDateText, etReturnDate and borrowDateInput all reach one and the same
 * TextView.
 */
package app.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class BorrowedDetailsBinding {
  @NonNull
  public final ImageButton dateDeadlineButton;

  @NonNull
  public final CheckBox expandCheckBox;

  @NonNull
  public final EditText borrowedFromEdit;

  @NonNull
  public final ConstraintLayout expandableLayout;

  @NonNull
  public final TextView deadlineText;

  /** The names FragmentLend uses for the views above. */
  @NonNull
  public final CheckBox borrowCheckBox;

  @NonNull
  public final EditText borrowedFromInput;

  @NonNull
  public final ConstraintLayout borrowDetails;

  @NonNull
  public final ImageButton borrowDateButton;

  @NonNull
  public final TextView borrowDateText;
  // The same views under the names FragmentNewBookManually (lendSection) and FragmentConfirmBook
  // (borrowedInfo) use.
  public final CheckBox switchBorrowed, borrowedCheck;
  public final ConstraintLayout returnDateLayout, borrowDeadlineLayout;
  public final ImageButton returnDateButton, borrowDateField;
  public final TextView etReturnDate, borrowDateInput;
  public final EditText etBorrowedFrom;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private BorrowedDetailsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton dateDeadlineButton, @NonNull CheckBox expandCheckBox,
      @NonNull EditText borrowedFromEdit, @NonNull TextInputLayout borrowedFromBox,
      @NonNull ConstraintLayout expandableLayout, @NonNull TextView textView,
      @NonNull TextView deadlineText) {
    this.dateDeadlineButton = dateDeadlineButton;
    this.expandCheckBox = expandCheckBox;
    this.borrowedFromEdit = borrowedFromEdit;
    this.expandableLayout = expandableLayout;
    this.deadlineText = deadlineText;
    this.borrowCheckBox = expandCheckBox;
    this.borrowedFromInput = borrowedFromEdit;
    this.borrowDetails = expandableLayout;
    this.borrowDateButton = dateDeadlineButton;
    this.borrowDateText = deadlineText;
    // Chained assignment runs right to left: borrowedCheck receives expandCheckBox, then
    // switchBorrowed receives the same reference, so all four check box fields point at one
    // object.
    switchBorrowed = borrowedCheck = expandCheckBox;
    returnDateLayout = borrowDeadlineLayout = expandableLayout;
    returnDateButton = borrowDateField = dateDeadlineButton;
    etReturnDate = borrowDateInput = deadlineText;
    etBorrowedFrom = borrowedFromEdit;
  }

  @NonNull
  public static BorrowedDetailsBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still holds the ID whose view was missing.
    int id;
    // The labeled block lets any failed lookup jump straight past the return to the throw below;
    // control reaches the throw no other way.
    missingId: {
      id = R.id.btn_date_borrowed_deadline;
      ImageButton dateDeadlineButton = ViewBindingHelper.findRequiredView(rootView, id);
      if (dateDeadlineButton == null) {
        break missingId;
      }

      id = R.id.cb_expand_borrowed;
      CheckBox expandCheckBox = ViewBindingHelper.findRequiredView(rootView, id);
      if (expandCheckBox == null) {
        break missingId;
      }

      id = R.id.et_borrowed_from;
      EditText borrowedFromEdit = ViewBindingHelper.findRequiredView(rootView, id);
      if (borrowedFromEdit == null) {
        break missingId;
      }

      // Its absence makes bind fail just as a missing field view would.
      id = R.id.et_borrowed_from_box;
      TextInputLayout borrowedFromBox = ViewBindingHelper.findRequiredView(rootView, id);
      if (borrowedFromBox == null) {
        break missingId;
      }

      id = R.id.expandable_borrowed;
      ConstraintLayout expandableLayout = ViewBindingHelper.findRequiredView(rootView, id);
      if (expandableLayout == null) {
        break missingId;
      }

      id = R.id.textView6;
      TextView textView = ViewBindingHelper.findRequiredView(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.tv_date_borrow_deadline;
      TextView deadlineText = ViewBindingHelper.findRequiredView(rootView, id);
      if (deadlineText == null) {
        break missingId;
      }

      // The cast assumes the root is a ConstraintLayout; any other root type fails here with
      // ClassCastException instead of the message below.
      return new BorrowedDetailsBinding((ConstraintLayout) rootView, dateDeadlineButton,
          expandCheckBox, borrowedFromEdit, borrowedFromBox, expandableLayout, textView,
          deadlineText);
    }
    // getResourceName gives the package:type/entry form, so a missing et_borrowed_from yields a
    // message ending in id/et_borrowed_from.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
