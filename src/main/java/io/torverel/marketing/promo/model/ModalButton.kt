/*
 * Describes a modal button: its action, target, label and styling. The JSON keys "color" and
 * "buttonColor" land in textColor and backgroundColor.
 */
package io.torverel.marketing.promo.model

import com.google.gson.annotations.SerializedName

data class ModalButton(
    val action: String?,
    val actionUrl: ActionUrl?,
    val text: String?,
    @SerializedName("color") val textColor: String?,
    val image: ImageInfo?,
    @SerializedName("buttonColor") val backgroundColor: String?,
    val backgroundGradient: Gradient?,
    val cornerRadius: Int?,
) {
    companion object {
        /**
         * Names the known action strings; since action stays a raw String, it is matched against
         * each case's value.
         */
        enum class Action(val value: String) {
            OPEN_URL("openUrl"),
            OPEN_DEEPLINK("openDeeplink"),
            PURCHASE_PRODUCT("openPaymentTray")
        }
    }
}
