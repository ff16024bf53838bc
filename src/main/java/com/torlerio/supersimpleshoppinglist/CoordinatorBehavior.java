package com.torlerio.supersimpleshoppinglist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * behavior for moving a view up while a snackbar is shown
 */
public class CoordinatorBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * The (Context, AttributeSet) constructor lets the behavior be attached from a layout
     * attribute.
     */
    public CoordinatorBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // set translationY = height of dependant item
        child.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        // reset translation on removal
        child.setTranslationY(0);
    }
}
