/*
 * Keeps a view in a CoordinatorLayout clear of a Snackbar. The coordinator reports each move of
 * any SnackbarLayout, the view is lifted by the snackbar's visible height, and it slides back to
 * rest when the snackbar is removed.
 */
package com.dalbera.booklibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

@Keep
public class MoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {

    public MoveUpwardBehavior() {
        super();
    }

    /**
     * The (Context, AttributeSet) form lets the behavior be named in a layout XML attribute and
     * inflated.
     */
    public MoveUpwardBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependencyView) {
        return dependencyView instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependencyView) {
        // With a 150px snackbar sliding in at translationY 50, 50 - 150 = -100 lifts the child
        // 100px; fully shown at 0, it lifts 150px. The min with 0 stops the child from moving
        // down.
        final float translationY = Math.min(0, dependencyView.getTranslationY() - dependencyView.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependencyView) {
        // Animates rather than snapping the child back to 0.
        ViewCompat.animate(child).translationY(0f).start();
    }


}
