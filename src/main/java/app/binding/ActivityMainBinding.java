/*
 * Inflates activity_main and keeps its drawer root, toolbar and navigation view; inflate is the
 * only way to build one, because the constructor is private.
 */
package app.binding;

import android.view.LayoutInflater;

import androidx.drawerlayout.widget.DrawerLayout;

import com.dalbera.booklibrary.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;

/**
 * Binding for R.layout.activity_main: the drawer, the toolbar and the drawer's menu view.
 */
public final class ActivityMainBinding {
  private final DrawerLayout rootView;
  public final DrawerLayout drawerLayout;
  public final MaterialToolbar toolbar;
  public final NavigationView navView;

  private ActivityMainBinding(DrawerLayout rootView) {
    this.rootView = rootView;
    drawerLayout = rootView;
    toolbar = rootView.findViewById(R.id.toolbar);
    navView = rootView.findViewById(R.id.nav_view);
  }

  public DrawerLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // Inflated with no parent, so the view is not attached yet; the cast throws ClassCastException
    // if the layout's root is not a DrawerLayout.
    return new ActivityMainBinding((DrawerLayout) inflater.inflate(R.layout.activity_main, null, false));
  }
}
