package io.torverel.email.collection.model

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import io.torverel.email.collection.R

/**
 * In EmailCollectionStyle, checkBoxColor defaults to whatever secondaryTextColor is passed, not a
 * fixed grey. Equality compares both nested classes.
 */
data class MM_EmailCollectionConfig(val style: EmailCollectionStyle, val content: EmailCollectionContent) {
    /**
     * Contains styling options available for email collection UI components
     */
    data class EmailCollectionStyle(
        val backgroundColor: Int = Color.WHITE,
        val primaryTextColor: Int = Color.BLACK,
        val secondaryTextColor: Int = Color.parseColor("#7D7D7D"),
        val errorColor: Int = Color.parseColor("#FF0000"),
        val preDiscountTopArchColor: Int = Color.parseColor("#D1213B"),
        val preDiscountTopArchBackgroundRes: Int? = null,
        val featureCheckmarkColor: Int = Color.parseColor("#D1213B"),
        val submitButtonEnabledColor: Int = Color.parseColor("#D1213B"),
        val submitButtonEnabledBackgroundRes: Int? = null,
        val submitButtonEnabledTextColor: Int = Color.WHITE,
        val submitButtonDisabledColor: Int = Color.parseColor("#C2C2C2"),
        val submitButtonDisabledBackgroundRes: Int? = null,
        val submitButtonDisabledTextColor: Int = Color.WHITE,
        val checkBoxColor: Int = secondaryTextColor,
        val mainImageDrawableRes: Int = R.drawable.ic_email_collection_main,
        /** Gravity used for the skip button */
        val skipButtonGravity: Int = Gravity.END,
        /** Font applied to most secondary textviews such as checkboxes */
        val fontRegular: Typeface? = null,
        /** Font applied to most primary textviews */
        val fontBold: Typeface? = null,
        val startWithKeyboardOpened: Boolean = false,
        /**
         * Whether a toast with submit confirmation text should be displayed.
         * */
        val showSubmitConfirmationToast: Boolean = true
    ) {
        /**
         * Declared in the body, so it is left out of equals, hashCode and copy. copy() resets it
         * to startWithKeyboardOpened.
         */
        var keyboardOpenOnStart = startWithKeyboardOpened
    }

    /**
     * Contains content configuration for email collection UI components
     */
    data class EmailCollectionContent(
        /** Terms of Services url */
        val termsOfServiceUrl: String,
        /** Privacy Policy url */
        val privacyPolicy: String,
        /** Whether user qualifies for promotional discount */
        val inDiscountTier: Boolean,
        /** Optional field for populating edittext with prefilled email */
        val prefilledEmail: String? = null,
    )
}
