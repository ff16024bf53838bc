/*
 * Derives display and comparison values from two product shapes: Play Billing ProductDetails and
 * Ivory_Java.ProductData. These values are base, discount and free-trial prices, renewal period,
 * currency, and per-period price conversions. For a subscription ProductDetails, every query reads
 * only the first subscription offer's pricing phases and sorts each into base (highest non-zero
 * micros), discount (cheapest non-zero micros strictly below base) or free trial (zero micros);
 * one-time products use oneTimePurchaseOfferDetails instead. For ProductData, the first
 * OfferData's priceData is the base, and the priceDatas inside its discountDatas supply discounts
 * and trials. The object keeps no state, so its functions can be called in any order.
 */
package com.torverel.billing

import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.ProductDetails
import com.torverel.billing.period.SubscriptionPeriod
import com.torverel.billing.period.toSubscriptionPeriod
import com.torverel.billing.period.toSubscriptionPeriodFromData
import com.torverel.ivorysdk.core.Ivory_Java
import java.util.regex.Pattern

/**
 * A set of helpers to get values from Product objects.
 */
object MM_BillingHelper {

    /**
     * Highest non-zero priced phase of the first subscription offer.
     */
    private fun ProductDetails.basePricingPhase(): ProductDetails.PricingPhase? {
        // Starting at Long.MIN_VALUE lets the first non-zero phase always win, and the strict >
        // keeps the earliest phase when prices tie. Example: phases of 0, 990000 and 4990000
        // micros give the 4990000 phase. All-zero phases, or no subscription offers, give null.
        var maxPricePhase: ProductDetails.PricingPhase? = null
        var maxPricePhaseAmount = Long.MIN_VALUE
        subscriptionOfferDetails?.takeIf { it.isNotEmpty() }?.get(0)?.pricingPhases
                ?.pricingPhaseList?.forEach {
                    if (it.priceAmountMicros != 0L && it.priceAmountMicros > maxPricePhaseAmount) {
                        maxPricePhaseAmount = it.priceAmountMicros
                        maxPricePhase = it
                    }
                }

        return maxPricePhase
    }

    /**
     * Cheapest non-free discount price below the base price.
     */
    private fun Ivory_Java.ProductData.discountData(): Ivory_Java.ProductData.OfferData.PriceData? {
        // first() throws NoSuchElementException when offerDatas is empty. The base price is the
        // starting ceiling, so only strictly cheaper entries qualify. Example: a base of 9.99 with
        // discounts 0.0, 4.99 and 2.99 returns the 2.99 entry, because 0.0 is skipped as a free
        // trial.
        var maxDiscount = offerDatas.first().priceData.price
        var maxDiscountData: Ivory_Java.ProductData.OfferData.PriceData? = null

        offerDatas.first().discountDatas?.takeIf { it.isNotEmpty() }?.forEach {
            it.priceDatas?.takeIf { it.isNotEmpty() }?.forEach {
                if (it.price != 0.0 && it.price < maxDiscount) {
                    maxDiscount = it.price
                    maxDiscountData = it
                }
            }
        }

        return maxDiscountData
    }

    /**
     * Cheapest non-free phase priced below the base phase.
     */
    private fun ProductDetails.discountPricingPhase(): ProductDetails.PricingPhase? {
        var minPricePhase: ProductDetails.PricingPhase? = null
        // The base phase's own price is the ceiling, so the base can never be picked as its own
        // discount, and a single paid phase gives null. Example: phases 0, 990000 and 4990000 give
        // base 4990000 and discount 990000.
        var minPricePhaseAmount = basePricingPhase()?.priceAmountMicros ?: Long.MAX_VALUE

        subscriptionOfferDetails?.takeIf { it.isNotEmpty() }?.get(0)?.pricingPhases
                ?.pricingPhaseList?.forEach {
                    if (it.priceAmountMicros != 0L && it.priceAmountMicros < minPricePhaseAmount) {
                        minPricePhaseAmount = it.priceAmountMicros
                        minPricePhase = it
                    }
                }

        return minPricePhase
    }

    /**
     * Returns the first zero-priced phase of the first offer. It returns null when no such phase
     * exists or the product has no subscription offers, as with one-time products.
     */
    private fun ProductDetails.freeTrialPricingPhase(): ProductDetails.PricingPhase? {
        subscriptionOfferDetails?.takeIf { it.isNotEmpty() }?.get(0)?.pricingPhases
                ?.pricingPhaseList?.forEach {
                    if (it.priceAmountMicros == 0L) {
                        return it
                    }
                }

        return null
    }

    /**
     * Returns the first 0.0-priced discount entry of the first offer, the ProductData counterpart
     * of freeTrialPricingPhase. It throws if offerDatas is empty.
     */
    private fun Ivory_Java.ProductData.freeTrialData(): Ivory_Java.ProductData.OfferData.PriceData? {
        offerDatas.first().discountDatas?.takeIf { it.isNotEmpty() }?.forEach {
            it.priceDatas?.takeIf { it.isNotEmpty() }?.forEach {
                if (it.price == 0.0) {
                    return it
                }
            }
        }

        return null
    }

    @JvmStatic
    fun ProductDetails.isFreeTrialEnabledForUser(): Boolean {
        return freeTrialPricingPhase() != null
    }

    @JvmStatic
    fun Ivory_Java.ProductData.isFreeTrialEnabledForUser(): Boolean {
        return freeTrialData() != null
    }

    @JvmStatic
    fun ProductDetails.isBasePlanRenewsYearly(): Boolean {
        // Compares the base phase's ISO 8601 period exactly, so "P12M" or "P52W" does not count as
        // yearly. A missing base phase makes equals(null) return false.
        return "P1Y".equals(basePricingPhase()?.billingPeriod, ignoreCase = true)
    }

    @JvmStatic
    fun ProductDetails.isBasePlanRenewsWeekly(): Boolean {
        return "P1W".equals(basePricingPhase()?.billingPeriod, ignoreCase = true)
    }

    @JvmStatic
    fun ProductDetails.isBasePlanRenewsMonthly(): Boolean {
        return "P1M".equals(basePricingPhase()?.billingPeriod, ignoreCase = true)
    }

    @JvmStatic
    fun ProductDetails.currencyCode(): String {
        // One-time products carry their price in oneTimePurchaseOfferDetails rather than in
        // pricing phases. An empty string comes back when the chosen source is missing.
        return if (ProductType.INAPP == productType) {
            oneTimePurchaseOfferDetails?.priceCurrencyCode ?: ""
        } else {
            basePricingPhase()?.priceCurrencyCode ?: ""
        }
    }

    @JvmStatic
    fun Ivory_Java.ProductData.currencyCode(): String {
        // Currency, formatted base price and numeric base price all come from the first offer's
        // priceData, so an empty offerDatas throws here as well.
        return offerDatas.first().priceData.currencyCode
    }

    @JvmStatic
    fun Ivory_Java.ProductData.basePrice(): String {
        return offerDatas.first().priceData.formattedPrice
    }

    @JvmStatic
    fun ProductDetails.hasFreeTrial(): Boolean {
        // Requires both a zero-priced phase and a positive day count. A trial whose period is
        // blank or cannot be parsed by periodToDays is therefore reported as absent, even though
        // isFreeTrialEnabledForUser returns true.
        return isFreeTrialEnabledForUser() && freeTrialPeriodDays() > 0
    }

    @JvmStatic
    fun Ivory_Java.ProductData.hasFreeTrial(): Boolean {
        return isFreeTrialEnabledForUser() && freeTrialPeriodDays() > 0
    }

    @JvmStatic
    fun ProductDetails.freeTrialPeriod(): String? {
        return freeTrialPricingPhase()?.billingPeriod
    }

    @JvmStatic
    fun ProductDetails.freeTrialPeriodDays(): Int {
        return periodToDays(freeTrialPeriod())
    }

    @JvmStatic
    fun Ivory_Java.ProductData.freeTrialPeriodDays(): Int {
        // Returns 0 when there is no trial entry or its period data is missing.
        return offerPeriodDays(freeTrialData())
    }

    @JvmStatic
    fun ProductDetails.basePrice(): String {
        return if (ProductType.INAPP == productType) {
            oneTimePurchaseOfferDetails?.formattedPrice ?: ""
        } else {
            basePricingPhase()?.formattedPrice ?: ""
        }
    }

    @JvmStatic
    fun ProductDetails.basePriceMicros(): Long {
        return if (ProductType.INAPP == productType) {
            // Returns 0 when the offer details or base phase are missing, which makes every
            // derived per-period price zero.
            oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0
        } else {
            basePricingPhase()?.priceAmountMicros ?: 0
        }
    }

    @JvmStatic
    fun Ivory_Java.ProductData.basePriceDouble(): Double {
        return offerDatas.first().priceData.price
    }

    @JvmStatic
    fun ProductDetails.discountPrice(): String {
        return discountPricingPhase()?.formattedPrice ?: ""
    }

    @JvmStatic
    fun Ivory_Java.ProductData.discountPrice(): String {
        return discountData()?.formattedPrice ?: ""
    }

    @JvmStatic
    fun ProductDetails.priceInPeriod(subscriptionPeriod: SubscriptionPeriod): Double {
        // Converts from the product's own period to the requested one with fixed factors: 12
        // months or 52 weeks per year, and 4 weeks per month. Product periods outside these three
        // yield 0.0. Micros are divided as Long before conversion, so fractions of a micro are
        // dropped: 59,990,000 / 12 = 4,999,166.
        val productPeriod = toSubscriptionPeriod()
        return when (subscriptionPeriod) {
            SubscriptionPeriod.ANNUAL -> {
                when (productPeriod) {
                    SubscriptionPeriod.ANNUAL -> MM_MoneyHelper.microsToUnits(basePriceMicros())
                    SubscriptionPeriod.MONTHLY -> MM_MoneyHelper.microsToUnits(basePriceMicros() * 12)
                    SubscriptionPeriod.WEEKLY -> MM_MoneyHelper.microsToUnits(basePriceMicros() * 52)
                    else -> 0.0
                }
            }

            SubscriptionPeriod.MONTHLY -> {
                when (productPeriod) {
                    SubscriptionPeriod.ANNUAL -> MM_MoneyHelper.microsToUnits(basePriceMicros() / 12)
                    SubscriptionPeriod.MONTHLY -> MM_MoneyHelper.microsToUnits(basePriceMicros())
                    SubscriptionPeriod.WEEKLY -> MM_MoneyHelper.microsToUnits(basePriceMicros() * 4)
                    else -> 0.0
                }
            }

            SubscriptionPeriod.WEEKLY -> {
                when (productPeriod) {
                    SubscriptionPeriod.ANNUAL -> MM_MoneyHelper.microsToUnits(basePriceMicros() / 52)
                    SubscriptionPeriod.MONTHLY -> MM_MoneyHelper.microsToUnits(basePriceMicros() / 4)
                    SubscriptionPeriod.WEEKLY -> MM_MoneyHelper.microsToUnits(basePriceMicros())
                    else -> 0.0
                }
            }
        }
    }

    @JvmStatic
    fun Ivory_Java.ProductData.priceInPeriod(subscriptionPeriod: SubscriptionPeriod): Double {
        // Uses the same conversion table as the ProductDetails overload, but on the Double base
        // price, so nothing is truncated: 59.99 / 12 ≈ 4.999.
        val productPeriod = toSubscriptionPeriodFromData(this)
        return when (subscriptionPeriod) {
            SubscriptionPeriod.ANNUAL -> {
                when (productPeriod) {
                    SubscriptionPeriod.ANNUAL -> basePriceDouble()
                    SubscriptionPeriod.MONTHLY -> basePriceDouble() * 12
                    SubscriptionPeriod.WEEKLY -> basePriceDouble() * 52
                    else -> 0.0
                }
            }

            SubscriptionPeriod.MONTHLY -> {
                when (productPeriod) {
                    SubscriptionPeriod.ANNUAL -> basePriceDouble() / 12
                    SubscriptionPeriod.MONTHLY -> basePriceDouble()
                    SubscriptionPeriod.WEEKLY -> basePriceDouble() * 4
                    else -> 0.0
                }
            }

            SubscriptionPeriod.WEEKLY -> {
                when (productPeriod) {
                    SubscriptionPeriod.ANNUAL -> basePriceDouble() / 52
                    SubscriptionPeriod.MONTHLY -> basePriceDouble() / 4
                    SubscriptionPeriod.WEEKLY -> basePriceDouble()
                    else -> 0.0
                }
            }
        }
    }

    /**
     * Month price in a Yearly offer.
     */
    @JvmStatic
    fun ProductDetails.annualPricePerMonth(): String {
        // Divides the micros as integers, then formats with the base phase's currency. Example:
        // 119,990,000 / 12 = 9,999,166 micros before conversion.
        return MM_MoneyHelper.formatPrice(MM_MoneyHelper.microsToUnits(basePriceMicros() / 12), currencyCode())
    }

    /**
     * Month price in a Yearly offer.
     */
    @JvmStatic
    fun Ivory_Java.ProductData.annualPricePerMonth(): String {
        return MM_MoneyHelper.formatPrice(this.basePriceDouble() / 12, currencyCode())
    }

    /**
     * Week price in a Yearly offer.
     */
    @JvmStatic
    fun ProductDetails.annualPricePerWeek(): String {
        return MM_MoneyHelper.formatPrice(MM_MoneyHelper.microsToUnits(basePriceMicros() / 52), currencyCode())
    }

    /**
     * Week price in a Yearly offer.
     */
    @JvmStatic
    fun Ivory_Java.ProductData.annualPricePerWeek(): String {
        return MM_MoneyHelper.formatPrice(this.basePriceDouble() / 52, currencyCode())
    }

    /**
     * Year price in a Monthly offer.
     */
    @JvmStatic
    fun ProductDetails.monthlyPricePerYear(): String {
        return MM_MoneyHelper.formatPrice(MM_MoneyHelper.microsToUnits(basePriceMicros() * 12), currencyCode())
    }

    /**
     * Year price in a Monthly offer.
     */
    @JvmStatic
    fun Ivory_Java.ProductData.monthlyPricePerYear(): String {
        return MM_MoneyHelper.formatPrice(this.basePriceDouble() * 12, currencyCode())
    }

    /**
     * Week price in a Monthly offer.
     */
    @JvmStatic
    fun ProductDetails.monthlyPricePerWeek(): String {
        return MM_MoneyHelper.formatPrice(MM_MoneyHelper.microsToUnits(basePriceMicros() / 4), currencyCode())
    }

    /**
     * Week price in a Monthly offer.
     */
    @JvmStatic
    fun Ivory_Java.ProductData.monthlyPricePerWeek(): String {
        return MM_MoneyHelper.formatPrice(this.basePriceDouble() / 4, currencyCode())
    }

    /**
     * Month price in a Weekly offer.
     */
    @JvmStatic
    fun ProductDetails.weeklyPricePerMonth(): String {
        // Uses 4 weeks per month, so this value times 12 covers 48 weeks, while weeklyPricePerYear
        // multiplies by 52.
        return MM_MoneyHelper.formatPrice(MM_MoneyHelper.microsToUnits(basePriceMicros() * 4), currencyCode())
    }

    /**
     * Month price in a Weekly offer.
     */
    @JvmStatic
    fun Ivory_Java.ProductData.weeklyPricePerMonth(): String {
        return MM_MoneyHelper.formatPrice(this.basePriceDouble() * 4, currencyCode())
    }

    /**
     * Year price in a Weekly offer.
     */
    @JvmStatic
    fun ProductDetails.weeklyPricePerYear(): String {
        return MM_MoneyHelper.formatPrice(MM_MoneyHelper.microsToUnits(basePriceMicros() * 52), currencyCode())
    }

    /**
     * Year price in a Weekly offer.
     */
    @JvmStatic
    fun Ivory_Java.ProductData.weeklyPricePerYear(): String {
        return MM_MoneyHelper.formatPrice(this.basePriceDouble() * 52, currencyCode())
    }

    /**
     * Approximate number of days in an ISO 8601 period such as "P1W" or "P3D".
     */
    private fun periodToDays(period: String?): Int {
        if (period.isNullOrBlank()) return 0
        // The pattern is anchored only at the start. Text after the last recognised component is
        // ignored, a string not starting with "P" yields 0, and components must appear in Y, M, W,
        // D order.
        val pattern = "^P((\\d+)Y)?((\\d+)M)?((\\d+)W)?((\\d+)D)?"
        val p = Pattern.compile(pattern)
        val m = p.matcher(period)
        var days = 0
        // With the ^ anchor, find can succeed at most once, at the start of the string. Each
        // present component adds its count times an approximate length: 365 days per year, 30 per
        // month and 7 per week. Example: "P1Y2M" gives 365 + 60 = 425, and "P2W3D" gives 14 + 3 =
        // 17.
        while (m.find()) {
            if (m.group(1) != null) m.group(2)?.let { days += (365 * it.toInt()) }
            if (m.group(3) != null) m.group(4)?.let { days += (30 * it.toInt()) }
            if (m.group(5) != null) m.group(6)?.let { days += (7 * it.toInt()) }
            if (m.group(7) != null) m.group(8)?.let { days += it.toInt() }
        }
        return days
    }

    private fun offerPeriodDays(priceData: Ivory_Java.ProductData.OfferData.PriceData?): Int {
        // A missing price entry or unit returns 0 at once. A missing unit count becomes 0, so the
        // result is also 0.
        val unit = priceData?.periodData?.periodUnit ?: return 0
        val count = priceData.periodData?.periodUnitCount?.toInt() ?: 0
        // The when has no else branch, so it must cover every Product_Period_Unit constant. It
        // uses the same approximate lengths as periodToDays; for example, Month with a count of 3
        // gives 90.
        return when (unit) {
            Ivory_Java.Product_Period_Unit.Day -> count
            Ivory_Java.Product_Period_Unit.Week -> count * 7
            Ivory_Java.Product_Period_Unit.Month -> count * 30
            Ivory_Java.Product_Period_Unit.Year -> count * 365
        }
    }

}
