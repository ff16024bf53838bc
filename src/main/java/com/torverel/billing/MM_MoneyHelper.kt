/*
 * Converts micro-unit prices to units, formats them in the default locale's currency style, and
 * computes a whole-number discount percentage.
 */
package com.torverel.billing

import java.text.NumberFormat
import java.util.Currency
import kotlin.math.roundToInt

object MM_MoneyHelper {

    @JvmStatic
    fun microsToUnits(micros: Long): Double = micros / 1000000.0

    @JvmStatic
    fun formatPrice(
        price: Double,
        currencyCode: String
    ): String {
        val format = NumberFormat.getCurrencyInstance()
        try {
            format.currency = Currency.getInstance(currencyCode)
        } catch (e: Exception) {
        }
        return format.format(price)
    }

    @JvmStatic
    fun calculateDiscountPercentage(
        originalPrice: Double,
        offerPrice: Double
    ): Int = 100 - ((offerPrice / originalPrice) * 100).roundToInt()

}
