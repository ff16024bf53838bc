package com.torlerio.supersimpleshoppinglist;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Applies the item's new style after its first animation, then plays delete_up and optionally
 * restore_down.
 */
class MainActivity$5 implements Animation.AnimationListener {
    final MainActivity activity;
    final LinearLayout layout;
    final int style;
    final Boolean firstFlag;
    final Boolean secondFlag;
    final Boolean thirdFlag;

    MainActivity$5(MainActivity activity, LinearLayout layout, int style,
                   Boolean firstFlag, Boolean secondFlag, Boolean thirdFlag) {
        this.activity = activity;
        this.layout = layout;
        this.style = style;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The style is applied before delete_up starts, so the layout animates in its new state.
        this.activity.uiBuilder.applyItemStyle(this.layout, this.style,
                this.firstFlag, this.secondFlag, this.thirdFlag);

        Animation firstAnimation = AnimationUtils.loadAnimation(this.activity.getApplicationContext(), R.anim.delete_up);
        this.layout.startAnimation(firstAnimation);

        // With restore animation disabled, delete_up is the last animation. With it enabled,
        // restore_down is chained to start when delete_up ends.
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
