/*
 * Holds the welcome screen's views under a RelativeLayout root: the next and previous buttons, the
 * layoutDots container and a CustomViewPager. inflate inflates the layout without attaching, adds
 * it to the parent only when asked, and passes the root to bind. bind looks up the four IDs in
 * order and throws with the resource name of the first one that yields null. Otherwise it builds
 * the holder through the private constructor.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalbera.booklibrary.R;
import com.dalbera.booklibrary.views.CustomViewPager;

import util.ViewBindingHelper;

public final class WelcomeBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final Button previousButton;

  @NonNull
  public final LinearLayout dotsLayout;

  @NonNull
  public final CustomViewPager viewPager;

  private WelcomeBinding(@NonNull RelativeLayout rootView, @NonNull Button nextButton,
      @NonNull Button previousButton, @NonNull LinearLayout dotsLayout,
      @NonNull CustomViewPager viewPager) {
    this.rootView = rootView;
    this.nextButton = nextButton;
    this.previousButton = previousButton;
    this.dotsLayout = dotsLayout;
    this.viewPager = viewPager;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WelcomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WelcomeBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so the message after a break names the missing view.
    int id;
    missingId: {
      id = R.id.btn_next;
      Button nextButton = ViewBindingHelper.findRequiredView(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.btn_previous;
      Button previousButton = ViewBindingHelper.findRequiredView(rootView, id);
      if (previousButton == null) {
        break missingId;
      }

      id = R.id.layoutDots;
      LinearLayout dotsLayout = ViewBindingHelper.findRequiredView(rootView, id);
      if (dotsLayout == null) {
        break missingId;
      }

      id = R.id.view_pager;
      CustomViewPager viewPager = ViewBindingHelper.findRequiredView(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast assumes a RelativeLayout root; any other type throws ClassCastException here,
      // after all four lookups have succeeded.
      return new WelcomeBinding((RelativeLayout) rootView, nextButton, previousButton, dotsLayout,
          viewPager);
    }
    // A missing btn_previous, for example, gives a message ending in id/btn_previous.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
