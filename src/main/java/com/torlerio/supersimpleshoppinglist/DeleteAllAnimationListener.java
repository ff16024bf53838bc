/*
 * Finishes a delete-all once its animation ends on the list layout. The view is redrawn from local
 * data, or, when hasEncodedEmail is true, each color group is redrawn and all stored item
 * references are removed. In both cases an undo snackbar follows.
 */
package com.torlerio.supersimpleshoppinglist;

import android.view.animation.Animation;
import android.widget.LinearLayout;

class DeleteAllAnimationListener implements Animation.AnimationListener {
    final MainActivity activity;
    final LinearLayout layout;

    DeleteAllAnimationListener(MainActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        layout.clearAnimation();
        if (!activity.userDataRepository.hasEncodedEmail()) {
            activity.uiBuilder.showAllItems(activity.getListLayout(), activity.getUiListener());
        } else {
            // Color groups are numbered from 1, so index i of the colors array maps to group i +
            // 1. With three colors, groups 1, 2 and 3 are redrawn.
            for (int i = 0; i < activity.listsRepository.getColors().length; i++) {
                activity.uiBuilder.updateFirebaseColorGroup(layout, i + 1, activity.getUiListener());
            }
            activity.firebaseRepository.removeAllItemsReferences();
        }
        activity.showUndoSnackbar();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
