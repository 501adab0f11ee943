/*
 * Holds the views of the web book search screen. inflate inflates that layout, optionally adds it
 * to the given parent, and hands the root to bind. bind looks up nine required IDs in a fixed
 * order and throws for the first one whose lookup returns null; otherwise it builds the holder.
 * The root is kept privately and reached through getRoot, while the search widgets, list, progress
 * bar, add button and empty-results text are public final fields.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class NewBookWebBinding {
  /**
   * The inflated layout root; callers reach it only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton addItemsButton;

  @NonNull
  public final ProgressBar webSearchProgressBar;

  @NonNull
  public final RadioButton authorRadio;

  @NonNull
  public final RadioButton titleRadio;

  @NonNull
  public final RadioGroup searchTypeGroup;

  @NonNull
  public final RecyclerView webBooksList;

  @NonNull
  public final SearchView webSearchView;

  @NonNull
  public final TextView noResultsText;

  /**
   * Private, so every instance comes out of bind with all its views present.
   */
  private NewBookWebBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton addItemsButton, @NonNull MaterialCardView cl1,
      @NonNull ProgressBar webSearchProgressBar, @NonNull RadioButton authorRadio,
      @NonNull RadioButton titleRadio, @NonNull RadioGroup searchTypeGroup,
      @NonNull RecyclerView webBooksList, @NonNull ConstraintLayout constraintLayout,
      @NonNull SearchView webSearchView, @NonNull TextView noResultsText) {
    this.rootView = rootView;
    this.addItemsButton = addItemsButton;
    this.webSearchProgressBar = webSearchProgressBar;
    this.authorRadio = authorRadio;
    this.titleRadio = titleRadio;
    this.searchTypeGroup = searchTypeGroup;
    this.webBooksList = webBooksList;
    this.webSearchView = webSearchView;
    this.noResultsText = noResultsText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NewBookWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets a non-null parent supply layout params for
    // the root, while the attach itself is done separately below.
    View root = inflater.inflate(R.layout.fragment_new_book_web, parent, false);
    // A true flag needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the layout's own root, so lookups search only the inflated tree and never the
    // rest of the parent.
    return bind(root);
  }

  @NonNull
  public static NewBookWebBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out of this block to the throw, with id still naming the view that
    // was not found.
    missingId: {
      id = R.id.btn_add_items;
      FloatingActionButton addItemsButton = ViewBindingHelper.findRequiredView(rootView, id);
      if (addItemsButton == null) {
        break missingId;
      }

      id = R.id.cl_1;
      MaterialCardView cl1 = ViewBindingHelper.findRequiredView(rootView, id);
      if (cl1 == null) {
        break missingId;
      }

      id = R.id.prog_bar_web_search;
      ProgressBar webSearchProgressBar = ViewBindingHelper.findRequiredView(rootView, id);
      if (webSearchProgressBar == null) {
        break missingId;
      }

      id = R.id.rb_author;
      RadioButton authorRadio = ViewBindingHelper.findRequiredView(rootView, id);
      if (authorRadio == null) {
        break missingId;
      }

      id = R.id.rb_title;
      RadioButton titleRadio = ViewBindingHelper.findRequiredView(rootView, id);
      if (titleRadio == null) {
        break missingId;
      }

      id = R.id.rg_search;
      RadioGroup searchTypeGroup = ViewBindingHelper.findRequiredView(rootView, id);
      if (searchTypeGroup == null) {
        break missingId;
      }

      id = R.id.rv_books_web;
      RecyclerView webBooksList = ViewBindingHelper.findRequiredView(rootView, id);
      if (webBooksList == null) {
        break missingId;
      }

      // The root is cast before the last two lookups, so a root of another type fails here with
      // ClassCastException before sv_web_search is ever checked.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      id = R.id.sv_web_search;
      SearchView webSearchView = ViewBindingHelper.findRequiredView(rootView, id);
      if (webSearchView == null) {
        break missingId;
      }

      id = R.id.tv_no_results;
      TextView noResultsText = ViewBindingHelper.findRequiredView(rootView, id);
      if (noResultsText == null) {
        break missingId;
      }

      return new NewBookWebBinding((ConstraintLayout) rootView, addItemsButton, cl1,
          webSearchProgressBar, authorRadio, titleRadio, searchTypeGroup, webBooksList,
          constraintLayout, webSearchView, noResultsText);
    }
    // Turns the numeric ID into its package:type/entry name, which ends in id/tv_no_results if
    // that view is the one missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
