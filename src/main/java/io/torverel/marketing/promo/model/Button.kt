/*
 * Gson model for a promo button; the JSON keys "color" and "buttonColor" fill textColor and
 * backgroundColor.
 */
package io.torverel.marketing.promo.model

import com.google.gson.annotations.SerializedName

data class Button(
    /**
     * Possible values for action are:
     *
     * * [Action.OPEN_URL]
     * * [Action.PURCHASE_PRODUCT]
     */
    val action: String?,
    val actionUrl: String?,
    val text: String?,
    @SerializedName("color")
    val textColor: String?,
    val image: ImageInfo?,
    @SerializedName("buttonColor")
    val backgroundColor: String?,
    val backgroundGradient: Gradient?,
    val cornerRadius: Int?,
) {

    companion object {
        /**
         * Each constant's value is the wire string expected in the action field, e.g.
         * PURCHASE_PRODUCT is "openPaymentTray".
         */
        enum class Action(val value: String) {
            OPEN_URL("openUrl"),
            PURCHASE_PRODUCT("openPaymentTray"),
        }
    }
}
