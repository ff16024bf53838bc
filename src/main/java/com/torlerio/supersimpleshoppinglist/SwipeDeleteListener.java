package com.torlerio.supersimpleshoppinglist;

import android.os.Handler;
import android.view.animation.Animation;

import com.torlerio.supersimpleshoppinglist.model.ShoppingListItem;

/**
 * Runs when the shrink-to-zero animation ends after a swipe is lifted or cancelled, and deletes
 * the item with undo.
 */
class SwipeDeleteListener implements Animation.AnimationListener {
    final ListsUiListener parent;
    final ShoppingListItem item;

    SwipeDeleteListener(ListsUiListener parent, ShoppingListItem shoppingListItem) {
        this.parent = parent;
        this.item = shoppingListItem;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Posted by 1 ms so the delete runs after the animation callback has returned.
        new Handler().postDelayed(() -> {
            this.parent.activity.swiping = false;
            this.parent.activity.deleteItemWithUndo(this.item, false);
        }, 1L);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
