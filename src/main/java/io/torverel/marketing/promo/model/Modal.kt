/*
 * Holds one promotional modal's content parsed from JSON: texts, buttons, image, gradient and
 * disclaimer. It comes with a parser that returns null instead of throwing.
 */
package io.torverel.marketing.promo.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Modal(
    val name: String?,
    @SerializedName("message_id") val messageId: String?,
    @SerializedName("on_shown_event") val onCloseIvoryEvent: String?,
    val id: String?,
    val campaignName: String?,
    val backgroundGradient: Gradient?,
    val close: ModalButton?,
    val image: Image?,
    val header: Text?,
    val title: Text,
    val subtitle: Text?,
    val button: ModalButton,
    val button2: ModalButton?,
    val disclaimer: Text?,
) {
    /**
     * False when the disclaimer, its text or the text's content is missing or empty; for example,
     * a text of "" gives false.
     */
    fun getHasDisclaimer() : Boolean = disclaimer?.text?.isNotEmpty() ?: false

    companion object {
        fun fromJson(json: String): Modal? {
            return try {
                // Gson does not enforce Kotlin nullability, so title or button can still end up
                // null when the JSON lacks them.
                Gson().fromJson(json, Modal::class.java)
            } catch (e: Exception) {
                // Any exception, such as malformed JSON, is swallowed and yields null.
                null
            }
        }
    }
}
