/*
 * Holds the book selection screen's views under a CoordinatorLayout root: a nested
 * AdContainerBinding for the ad_container child and the rv_books list. inflate inflates the
 * layout, optionally attaches it to the parent, then calls bind. bind throws with the resource
 * name of the first required ID whose lookup returns null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class SelectBooksBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AdContainerBinding adContainer;

  @NonNull
  public final RecyclerView booksList;

  private SelectBooksBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AdContainerBinding adContainer, @NonNull CoordinatorLayout fragmentSelectBooks,
      @NonNull RecyclerView booksList) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.booksList = booksList;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectBooksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params here; attaching is done by the addView
    // below when the flag is set.
    View root = inflater.inflate(R.layout.fragment_select_books, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectBooksBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ad_container;
      View adContainer = ViewBindingHelper.findRequiredView(rootView, id);
      if (adContainer == null) {
        break missingId;
      }
      // The nested binding does its own lookups inside the ad container. Anything it throws leaves
      // this bind unchanged, since only a null result here leads to the break.
      AdContainerBinding binding_adContainer = AdContainerBinding.bind(adContainer);

      // Cast before rv_books is looked up, so a root that is not a CoordinatorLayout fails here
      // with ClassCastException.
      CoordinatorLayout fragmentSelectBooks = (CoordinatorLayout) rootView;

      id = R.id.rv_books;
      RecyclerView booksList = ViewBindingHelper.findRequiredView(rootView, id);
      if (booksList == null) {
        break missingId;
      }

      return new SelectBooksBinding((CoordinatorLayout) rootView, binding_adContainer,
          fragmentSelectBooks, booksList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
