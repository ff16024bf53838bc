/*
 * A vertical, centered LinearLayout that builds five TextViews in code, badge first and original
 * price last, with a rounded GradientDrawable border behind them. The setters for the badge and
 * both extra prices hide their view when given null or empty text, while title and price stay
 * visible. The checked flag and the two colors feed updateBorder, which runs on every change to
 * either, so the stroke color always matches the state.
 */
package com.torverel.billing.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One subscription option of the paywall tray: badge, title, price, and the crossed-out and
 * original prices; its border shows whether it is checked.
 */
public class SubscriptionOptionView extends LinearLayout {
    private final TextView badgeText;
    private final TextView titleText;
    private final TextView priceText;
    private final TextView crossedOutPriceText;
    private final TextView originalPriceText;
    private final GradientDrawable border = new GradientDrawable();
    private boolean checked;
    private int colorChecked = Color.BLACK;
    private int colorUnchecked = Color.LTGRAY;

    public SubscriptionOptionView(Context context) {
        this(context, null);
    }

    public SubscriptionOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Twelve density-independent pixels converted to physical pixels: on a screen of density
        // 2.0 this is 24, used both as padding and as corner radius.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        badgeText = addText(12f);
        // Stays hidden until setBadgeText gets non-empty text.
        badgeText.setVisibility(GONE);
        titleText = addText(16f);
        priceText = addText(14f);
        crossedOutPriceText = addText(12f);
        // ORing the strike-through flag in keeps the paint flags the TextView already has.
        crossedOutPriceText.setPaintFlags(crossedOutPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        originalPriceText = addText(12f);
        border.setCornerRadius(padding);
        setBackground(border);
        // Runs once here so the border has a stroke before any setChecked call; the view starts
        // unchecked, so the stroke is light gray.
        updateBorder();
    }

    private TextView addText(float sizeSp) {
        TextView text = new TextView(getContext());
        text.setTextSize(sizeSp);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return text;
    }

    private void setTextOrHide(TextView view, String text) {
        view.setText(text);
        // setText runs before the visibility check, so a null text also clears the view's old text
        // before hiding it.
        view.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    private void updateBorder() {
        // The stroke is 2 dp wide, which is 4 pixels at density 2.0, and its color follows the
        // current checked state.
        border.setStroke((int) (2 * getResources().getDisplayMetrics().density), checked ? colorChecked : colorUnchecked);
    }

    public String getTitle() {
        return titleText.getText().toString();
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public String getPrice() {
        return priceText.getText().toString();
    }

    public void setPrice(String price) {
        priceText.setText(price);
    }

    public String getCrossedOutPrice() {
        return crossedOutPriceText.getText().toString();
    }

    public void setCrossedOutPrice(String crossedOutPrice) {
        setTextOrHide(crossedOutPriceText, crossedOutPrice);
    }

    public String getOriginalPrice() {
        return originalPriceText.getText().toString();
    }

    public void setOriginalPrice(String originalPrice) {
        setTextOrHide(originalPriceText, originalPrice);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        updateBorder();
    }

    public void setCheckColors(int colorChecked, int colorUnchecked) {
        this.colorChecked = colorChecked;
        this.colorUnchecked = colorUnchecked;
        // The badge text takes the checked color whether or not the option is checked.
        badgeText.setTextColor(colorChecked);
        updateBorder();
    }

    public void setBadgeText(String text) {
        setTextOrHide(badgeText, text);
    }

    public void hideBadge() {
        badgeText.setVisibility(View.GONE);
    }
}
