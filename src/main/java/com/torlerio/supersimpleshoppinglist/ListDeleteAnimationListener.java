/*
 * Completes deleting one list after its removal animation. The color group is redrawn from local
 * data, or, when hasEncodedEmail is true, all items of that color are deleted through the Firebase
 * repository. An undo snackbar is shown at once, and half a second later the whole view is rebuilt
 * by the same local-or-synced rule.
 */
package com.torlerio.supersimpleshoppinglist;

import android.view.View;
import android.view.animation.Animation;

class ListDeleteAnimationListener implements Animation.AnimationListener {
    final MainActivity activity;
    final int color;
    final View view;

    ListDeleteAnimationListener(MainActivity activity, int color, View view) {
        this.activity = activity;
        this.color = color;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (!activity.userDataRepository.hasEncodedEmail()) {
            activity.uiBuilder.updateColorGroup(activity.getListLayout(), color, activity.getUiListener());
        } else {
            activity.firebaseRepository.deleteAllItemsOfColor(color);
        }

        activity.showUndoSnackbar();
        // The full refresh waits 500 ms and checks hasEncodedEmail again at that time, so it can
        // take a different branch from the one above if the flag has changed in the meantime.
        view.postDelayed(() -> {
            if (!activity.userDataRepository.hasEncodedEmail()) {
                activity.uiBuilder.showAllItems(activity.getListLayout(), activity.getUiListener());
            } else {
                activity.refreshAllLists();
            }
        }, 500L);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
