/*
 * Binds the layout that lists books filtered by one criterion to its root CoordinatorLayout and
 * its single RecyclerView. inflate creates the layout and calls bind. bind throws a
 * NullPointerException naming rv_books_by if the list is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class BooksByBinding {
  private final CoordinatorLayout rootView;

  public final CoordinatorLayout coordinator;

  public final RecyclerView rvBooksBy;

  private BooksByBinding(CoordinatorLayout rootView,
      CoordinatorLayout coordinator, RecyclerView list) {
    this.rootView = rootView;
    this.coordinator = coordinator;
    this.rvBooksBy = list;
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static BooksByBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached so that the returned view is the layout root expected by bind, and added
    // to the parent only on request.
    View root = inflater.inflate(R.layout.fragment_books_by, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BooksByBinding bind(View rootView) {
    int id;
    // A missing view breaks out to the exception below, naming its id.
    missingId: {
      // The root doubles as the coordinator. The cast runs before any lookup, so a root of another
      // type throws ClassCastException at once.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.rv_books_by;
      RecyclerView list = ViewBindingHelper.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // rootView and coordinator end up as the same object.
      return new BooksByBinding((CoordinatorLayout) rootView, coordinator, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
