/*
 * Looks up views by id under a root by searching each direct child in turn, so the root's own id
 * never matches.
 */
package util;

import android.view.View;
import android.view.ViewGroup;

/**
 * View lookups for the hand-written bindings.
 */
public final class ViewBindingHelper {
    private ViewBindingHelper() {
    }

    /**
     * The first view with this id below the root (the root itself is not matched), or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View root, int id) {
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            // findViewById on a child checks that child and all its descendants, so the first
            // child holding a match wins.
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                // With this unchecked cast, a mismatched T fails only at the caller's assignment,
                // with ClassCastException.
                return (T) view;
            }
        }
        return null;
    }

    /**
     * Like findChildViewById; the caller reports a missing view.
     */
    public static <T extends View> T findRequiredView(View root, int id) {
        // Returns null when nothing matches, exactly as findChildViewById does.
        return findChildViewById(root, id);
    }
}
