/*
 * Shows a countdown as a circular ProgressBar with the remaining whole seconds as text, and each
 * constructor inflates the children into the view. setProgress takes elapsed and total values in
 * milliseconds, fills the bar from them and prints the seconds left. The bar's background drawable
 * is set on the first setProgress call only.
 */
package com.smaato.sdk.ng.vpaid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.smaato.sdk.ng.R;

public class PieChartCountdownView extends CountDownView {

    private ProgressBar progressBar;
    private TextView progressText;
    private boolean backgroundApplied = false;

    public PieChartCountdownView(Context context) {
        super(context);
        initView(context);
    }

    public PieChartCountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PieChartCountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View view = View.inflate(context, R.layout.player_count_down, this);

        progressBar = (ProgressBar) view.findViewById(R.id.view_progress_bar);
        progressText = (TextView) view.findViewById(R.id.view_progress_text);

        // Turns the bar a quarter turn counter-clockwise about its centre. With no duration set
        // the animation ends at once, and fill-after keeps the rotated state.
        RotateAnimation animation = new RotateAnimation(0f, 90f * -1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);

        progressBar.startAnimation(animation);
    }

    @Override
    public void setProgress(int progress, int total) {
        applyProgressBackground();
        progressBar.setMax(total);
        progressBar.setSecondaryProgress(total);
        progressBar.setProgress(progress);
        // Integer division plus one: total 5000 and progress 1200 give 3800/1000 = 3, plus 1 = 4.
        // Once progress reaches total, the text shows 1, not 0.
        int startSeconds = ((total - progress) / 1000) + 1;
        progressText.setText(String.valueOf(startSeconds));
    }

    private void applyProgressBackground() {
        if (!backgroundApplied) {
            backgroundApplied = true;

            progressBar.setBackground(getResources().getDrawable(R.drawable.circle_progress_background));
        }
    }
}
