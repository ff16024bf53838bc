/*
 * Groups the billing settings: one required and one optional product ID, close button style and
 * delay, price display options, and a badge.
 */
package com.torverel.billing.config

data class MM_BillingConfigData(
    val firstProductId: String,
    val secondProductId: String?,
    val showSecondButton: Boolean,
    val closeButtonType: MM_CloseButtonType,
    val closeButtonSecondsToAppear: Int,
    val showPriceBelowCta: Boolean,
    val priceBreakdown: MM_PriceBreakdown?,
    val showCrossedOutPrice: Boolean,
    val firstProductBadgeType: MM_ProductBadgeType?
)
