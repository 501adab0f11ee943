/*
 * Binds the books screen layout, whose root is a CoordinatorLayout, to typed fields for its
 * floating buttons, list, refresh layout, empty-state image, message text and nested ad container.
 * inflate creates the layout and delegates to bind. bind resolves every required view by id in a
 * fixed order and stops at the first one not found. It reports that view through the id variable,
 * which it keeps current. Each view is reachable under two field names, and both names are set
 * from the same object in the constructor.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class BooksBinding {
  private final CoordinatorLayout rootView;

  /**
   * Nested binding built from the included ad container view, not a plain View, so callers reach
   * its own children through it.
   */
  public final AdContainerBinding adContainer;

  /**
   * Refers to the same object as rootView, because bind takes the layout root itself as the
   * coordinator.
   */
  public final CoordinatorLayout coordinator;

  public final FloatingActionButton fab1;

  public final FloatingActionButton fab2;

  public final FloatingActionButton fab3;

  public final FloatingActionButton fab4;

  /**
   * Fully qualified because this is the Material FloatingActionButton, while fab1 to fab4 use the
   * imported FloatingActionButton from the clans fab library.
   */
  public final com.google.android.material.floatingactionbutton.FloatingActionButton fbtnShare;

  public final ImageView ivNoBooks;

  public final FloatingActionMenu menuRed;

  public final RecyclerView rvBooks;

  public final SwipeRefreshLayout swipeRefresh;

  public final TextView tvMessage;

  // The names FragmentBooks uses for the same views.
  public final FloatingActionMenu menu;
  public final RecyclerView booksList;
  public final SwipeRefreshLayout refreshLayout;
  public final TextView messageView;
  public final ImageView noBooksImage;
  public final com.google.android.material.floatingactionbutton.FloatingActionButton shareButton;

  private BooksBinding(CoordinatorLayout rootView, AdContainerBinding adContainer,
      CoordinatorLayout coordinator, FloatingActionButton fab1,
      FloatingActionButton fab2, FloatingActionButton fab3,
      FloatingActionButton fab4,
      com.google.android.material.floatingactionbutton.FloatingActionButton fbtnShare,
      ImageView ivNoBooks, FloatingActionMenu menuRed,
      RecyclerView rvBooks, SwipeRefreshLayout swipeRefresh,
      TextView tvMessage) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.coordinator = coordinator;
    this.fab1 = fab1;
    this.fab2 = fab2;
    this.fab3 = fab3;
    this.fab4 = fab4;
    this.fbtnShare = fbtnShare;
    this.ivNoBooks = ivNoBooks;
    this.menuRed = menuRed;
    this.rvBooks = rvBooks;
    this.swipeRefresh = swipeRefresh;
    this.tvMessage = tvMessage;
    // Each alias receives the same reference as its original field, so a listener or visibility
    // change made through either name acts on one view.
    this.menu = menuRed;
    this.booksList = rvBooks;
    this.refreshLayout = swipeRefresh;
    this.messageView = tvMessage;
    this.noBooksImage = ivNoBooks;
    this.shareButton = fbtnShare;
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static BooksBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating with attachToParent false and adding the root afterwards means bind always
    // receives the layout root, which it casts to CoordinatorLayout.
    View root = inflater.inflate(R.layout.fragment_books, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static BooksBinding bind(View rootView) {
    // Holds the id of the view being looked up, so the exception after the block can name
    // whichever lookup broke out. For example, a layout missing rv_books leaves id equal to
    // R.id.rv_books.
    int id;
    // A missing view breaks out to the exception below, naming its id.
    missingId: {
      id = R.id.ad_container;
      View adContainer = ViewBindingHelper.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }
      // The ad container is located as a generic View first, and only a found view is passed to
      // AdContainerBinding.bind to build the nested binding.
      AdContainerBinding binding_adContainer = AdContainerBinding.bind(adContainer);

      // This cast does not update id, so a root that is not a CoordinatorLayout fails with a
      // ClassCastException rather than the missing-view message.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.fab1;
      FloatingActionButton fab1 = ViewBindingHelper.findChildViewById(rootView, id);
      if (fab1 == null) {
        break missingId;
      }

      id = R.id.fab2;
      FloatingActionButton fab2 = ViewBindingHelper.findChildViewById(rootView, id);
      if (fab2 == null) {
        break missingId;
      }

      id = R.id.fab3;
      FloatingActionButton fab3 = ViewBindingHelper.findChildViewById(rootView, id);
      if (fab3 == null) {
        break missingId;
      }

      id = R.id.fab4;
      FloatingActionButton fab4 = ViewBindingHelper.findChildViewById(rootView, id);
      if (fab4 == null) {
        break missingId;
      }

      id = R.id.fbtn_share;
      com.google.android.material.floatingactionbutton.FloatingActionButton fbtnShare =
          ViewBindingHelper.findChildViewById(rootView, id);
      if (fbtnShare == null) {
        break missingId;
      }

      id = R.id.iv_no_books;
      ImageView ivNoBooks = ViewBindingHelper.findChildViewById(rootView, id);
      if (ivNoBooks == null) {
        break missingId;
      }

      id = R.id.menu_red;
      FloatingActionMenu menuRed = ViewBindingHelper.findChildViewById(rootView, id);
      if (menuRed == null) {
        break missingId;
      }

      id = R.id.rv_books;
      RecyclerView rvBooks = ViewBindingHelper.findChildViewById(rootView, id);
      if (rvBooks == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindingHelper.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindingHelper.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded. The root is passed both as rootView and,
      // through coordinator, as a field.
      return new BooksBinding((CoordinatorLayout) rootView, binding_adContainer, coordinator, fab1,
          fab2, fab3, fab4, fbtnShare, ivNoBooks, menuRed, rvBooks, swipeRefresh, tvMessage);
    }
    // getResourceName turns the failing numeric id into its full package:type/entry name so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
