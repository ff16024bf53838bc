/*
 * Works out a SubscriptionPeriod from either Play Billing ProductDetails or Ivory ProductData.
 * JvmName makes Java callers reach these functions through SubscriptionPeriodKt.
 */
@file:JvmName("SubscriptionPeriodKt")

package com.torverel.billing.period

import com.android.billingclient.api.ProductDetails
import com.torverel.billing.MM_BillingHelper.isBasePlanRenewsMonthly
import com.torverel.billing.MM_BillingHelper.isBasePlanRenewsWeekly
import com.torverel.billing.MM_BillingHelper.isBasePlanRenewsYearly
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.ivorysdk.core.Ivory_Java.ProductData

/**
 * Checks run in the order yearly, monthly, weekly. The first match wins, and null is returned when
 * none match.
 */
fun ProductDetails.toSubscriptionPeriod(): SubscriptionPeriod? =
    if (this.isBasePlanRenewsYearly()) SubscriptionPeriod.ANNUAL
    else if (this.isBasePlanRenewsMonthly()) SubscriptionPeriod.MONTHLY
    else if (this.isBasePlanRenewsWeekly()) SubscriptionPeriod.WEEKLY
    else null

fun toSubscriptionPeriodFromData(product: ProductData): SubscriptionPeriod? {
    // Only the first offer is read, and first() throws when offerDatas is empty.
    val offer = product.offerDatas.first()
    // Only the unit is checked, so every Month period maps to MONTHLY and a Day unit maps to null.
    return when (offer.priceData.periodData.periodUnit) {
        Ivory_Java.Product_Period_Unit.Day -> null
        Ivory_Java.Product_Period_Unit.Week -> SubscriptionPeriod.WEEKLY
        Ivory_Java.Product_Period_Unit.Month -> SubscriptionPeriod.MONTHLY
        Ivory_Java.Product_Period_Unit.Year -> SubscriptionPeriod.ANNUAL
    }
}
