/*
 * Turns a JSON config string into MM_BillingConfigData, requiring both product ids and giving
 * every other key a default when it is absent. Enum values are matched without regard to case by
 * upper-casing them with Locale.ROOT. An unknown enum name prints its stack trace and falls back
 * to a value rather than failing the parse.
 */
package com.torverel.billing

import com.torverel.billing.config.MM_BillingConfigData
import com.torverel.billing.config.MM_CloseButtonType
import com.torverel.billing.config.MM_PriceBreakdown
import com.torverel.billing.config.MM_ProductBadgeType
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

object MM_BillingConfigParser {

    /**
     * Malformed JSON, a missing product id, or a wrong-typed value for a boolean or integer key
     * throws JSONException to the caller.
     */
    @Throws(JSONException::class)
    fun parseConfig(jsonConfig: String): MM_BillingConfigData {
        val jsonObject = JSONObject(jsonConfig)

        // org.json's getString throws JSONException when the key is absent, so both product ids
        // are mandatory.
        val firstProductId = jsonObject.getString("firstProductId")
                ?: throw IllegalArgumentException("Invalid JSON - missing firstProductId: $jsonConfig")

        val secondProductId = jsonObject.getString("secondProductId")

        // The booleans default to true when absent, except showCrossedOutPrice, which defaults to
        // false.
        val showSecondButton = if (jsonObject.has("showSecondButton"))
            jsonObject.getBoolean("showSecondButton") else true

        val closeButtonType = if (jsonObject.has("closeButtonType"))
            try {
                MM_CloseButtonType.valueOf(
                    jsonObject.getString("closeButtonType").uppercase(Locale.ROOT)
                )
            } catch (error: Throwable) {
                error.printStackTrace()
                // An unknown name such as "side" falls back to TOP_BUTTON, the same result as a
                // missing key.
                MM_CloseButtonType.TOP_BUTTON
            }
        else
            MM_CloseButtonType.TOP_BUTTON


        val closeButtonSecondsToAppear = if (jsonObject.has("closeButtonSecondsToAppear"))
            jsonObject.getInt("closeButtonSecondsToAppear") else 0

        val showPriceBelowCTA = if (jsonObject.has("showPriceBelowCta"))
            jsonObject.getBoolean("showPriceBelowCta") else true


        val priceBreakdown = if (jsonObject.has("priceBreakdown"))
            try {
                MM_PriceBreakdown.valueOf(
                    jsonObject.getString("priceBreakdown").uppercase(Locale.ROOT)
                )
            } catch (error: Throwable) {
                error.printStackTrace()
                // priceBreakdown is null both when the key is absent and when its value is not a
                // known name.
                null
            }
        else null

        val showCrossedOutPrice = if (jsonObject.has("showCrossedOutPrice"))
            jsonObject.getBoolean("showCrossedOutPrice") else false


        // Here a missing key and a bad value give different results. A missing key gives
        // DISCOUNT_PERCENTAGE, "discount_percentage" also parses to DISCOUNT_PERCENTAGE, and an
        // unknown name gives null.
        val firstProductBadgeType = if (jsonObject.has("firstProductBadgeType"))
            try {
                MM_ProductBadgeType.valueOf(
                    jsonObject.getString("firstProductBadgeType").uppercase(Locale.ROOT)
                )
            } catch (error: Throwable) {
                error.printStackTrace()
                null
            }
        else MM_ProductBadgeType.DISCOUNT_PERCENTAGE

        // The arguments are positional, so their order must match the MM_BillingConfigData
        // constructor.
        return MM_BillingConfigData(
            firstProductId,
            secondProductId,
            showSecondButton,
            closeButtonType,
            closeButtonSecondsToAppear,
            showPriceBelowCTA,
            priceBreakdown,
            showCrossedOutPrice,
            firstProductBadgeType
        )
    }
}
