/*
 * Holds the shelves screen's views under a CoordinatorLayout root: a nested AdContainerBinding for
 * the ad_container child and the rv_shelves list. inflate feeds the freshly inflated root into
 * bind. bind stops at the first required ID whose lookup returns null and throws with that ID's
 * resource name.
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

public final class ShelvesBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AdContainerBinding adContainer;

  @NonNull
  public final RecyclerView shelvesList;

  private ShelvesBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AdContainerBinding adContainer, @NonNull CoordinatorLayout fragmentShelves,
      @NonNull RecyclerView shelvesList) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.shelvesList = shelvesList;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShelvesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_shelves, parent, false);
    // Adding the view here rather than inside inflate means bind always gets the layout's own
    // root, whichever way the flag is set; a true flag needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShelvesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ad_container;
      View adContainer = ViewBindingHelper.findRequiredView(rootView, id);
      if (adContainer == null) {
        break missingId;
      }
      // The ad container is bound as soon as it is found, before rv_shelves is checked, so a
      // failure inside the nested bind surfaces first.
      AdContainerBinding binding_adContainer = AdContainerBinding.bind(adContainer);

      CoordinatorLayout fragmentShelves = (CoordinatorLayout) rootView;

      id = R.id.rv_shelves;
      RecyclerView shelvesList = ViewBindingHelper.findRequiredView(rootView, id);
      if (shelvesList == null) {
        break missingId;
      }

      return new ShelvesBinding((CoordinatorLayout) rootView, binding_adContainer,
          fragmentShelves, shelvesList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
