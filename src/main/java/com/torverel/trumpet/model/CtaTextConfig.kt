/*
 * Holds seven named label strings and one Boolean flag as plain immutable data, with no validation
 * or defaults.
 */
package com.torverel.trumpet.model

data class CtaTextConfig(
    val appInAppEvergreenFreeUser: String,
    val appInAppEvergreenSubscriber: String,
    val appInAppPromotionFreeUser: String,
    val crossPromoEvergreenFreeUser: String,
    val crossPromoEvergreenSubscriber: String,
    val crossPromoPromotionFreeUser: String,
    val crossPromoPromotionSubscriber: String,
    val googlePlayButtonCta: Boolean,
)
