/*
 * Looks up the ad container's placeholder, holder layout and button once and exposes each under
 * every name the screens use. The fields in each alias group point to the same view object. bind
 * fails at once when any of the three views is missing.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalbera.booklibrary.R;
import com.dalbera.booklibrary.views.AdPlaceholderView;

import util.ViewBindingHelper;

/**
 * Binding for R.layout.layout_ad_container, the banner area that MyApp.attachAdTo fills. The
 * screens name its views differently; each name is a field here.
 */
public final class AdContainerBinding {
  public final View adContainerLayout;
  public final View adLayout;
  public final View adRoot;
  public final AdPlaceholderView adPlaceholder;
  public final AdPlaceholderView adController;
  public final LinearLayout linLayoutAdContainer;
  public final Button removeAdsButton;
  public final Button buyPremiumButton;
  public final Button btnRemoveAds;
  public final Button adOverlay;

  private AdContainerBinding(View root, AdPlaceholderView placeholder, LinearLayout adHolder,
      Button removeAds) {
    // Chained assignment: all three root names refer to rootView itself.
    adContainerLayout = adLayout = adRoot = root;
    adPlaceholder = adController = placeholder;
    linLayoutAdContainer = adHolder;
    // Four names for one button, so a text or listener set through any of them shows through all
    // the others.
    removeAdsButton = buyPremiumButton = btnRemoveAds = adOverlay = removeAds;
  }

  public View getRoot() {
    return adContainerLayout;
  }

  public static AdContainerBinding bind(View rootView) {
    AdPlaceholderView placeholder = ViewBindingHelper.findChildViewById(rootView, R.id.ad_placeholder);
    LinearLayout adHolder = ViewBindingHelper.findChildViewById(rootView, R.id.lin_layout_ad_container);
    Button removeAds = ViewBindingHelper.findChildViewById(rootView, R.id.btn_remove_ads);
    // The three lookups are checked together, so the message names the root view's id rather than
    // the view that is missing.
    if (placeholder == null || adHolder == null || removeAds == null) {
      throw new NullPointerException("Missing a view of the ad container in "
          + rootView.getResources().getResourceName(rootView.getId()));
    }
    return new AdContainerBinding(rootView, placeholder, adHolder, removeAds);
  }
}
