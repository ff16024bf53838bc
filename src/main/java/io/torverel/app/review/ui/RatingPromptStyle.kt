/*
 * Holds the colors and rate-button drawable the prompt applies; every field has a default, and a
 * null rateButtonTintColor leaves the drawable untinted.
 */
package io.torverel.app.review.ui

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import io.torverel.app.review.R

data class RatingPromptStyle (
    @ColorInt val backgroundColor: Int = Color.WHITE,
    @ColorInt val titleColor: Int = Color.BLACK,
    @DrawableRes val rateButtonBackground: Int = R.drawable.mm_ar_button_background_green,
    @ColorInt val rateButtonTintColor: Int? = null,
    @ColorInt val rateButtonTextColor: Int = Color.WHITE,
    @ColorInt val notNowTextColor: Int = Color.parseColor("#838383"),
)
