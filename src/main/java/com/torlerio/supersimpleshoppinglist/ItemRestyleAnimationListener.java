/*
 * Applies an item's new style once its first animation ends. It then plays a delete_up animation
 * on the same layout and, only when touch animation is enabled in settings, chains a restore_down
 * animation after it. The style values are captured at construction, so the item is drawn with the
 * state it had when this listener was created.
 */
package com.torlerio.supersimpleshoppinglist;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

class ItemRestyleAnimationListener implements Animation.AnimationListener {
    final MainActivity activity;
    final LinearLayout layout;
    final int color;
    final Boolean isBought;
    final Boolean isPinned;
    final Boolean hasComment;

    ItemRestyleAnimationListener(MainActivity activity, LinearLayout layout, int color,
                   Boolean isBought, Boolean isPinned, Boolean hasComment) {
        this.activity = activity;
        this.layout = layout;
        this.color = color;
        this.isBought = isBought;
        this.isPinned = isPinned;
        this.hasComment = hasComment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.activity.uiBuilder.applyItemStyle(this.layout, this.color,
                this.isBought, this.isPinned, this.hasComment);

        // The style is applied before this animation starts, so the restyled row is what animates.
        Animation firstAnimation = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.delete_up);
        this.layout.startAnimation(firstAnimation);

        // When touch animation is off, no listener is set on delete_up, so restore_down never runs
        // and the row is left however delete_up ends.
        if (this.activity.settingsRepository.isAnimateTouch()) {
            firstAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation secondAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.restore_down);
                    layout.startAnimation(secondAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
