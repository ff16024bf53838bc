/*
 * Models the promo screen as a tree of nullable parts (texts, buttons, colours, images, gradient,
 * product) read from a JSON string. fromJson is the way in: it gives a Promo on success and null
 * whenever Gson throws.
 */
package io.torverel.marketing.promo.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * The marketing promo screen, read from the in-app message JSON. Only title is required.
 */
data class Promo(
    val id: String?,
    val campaignName: String?,
    @SerializedName("on_shown_event") val onCloseIvoryEvent: String?,
    val promoProduct: Product?,
    val backgroundGradient: Gradient?,
    val bottomContainer: ColorContainer?,
    val close: Button?,
    val header: Image?,
    val title: Text,
    val subtitle: Text?,
    val features: List<Feature>?,
    val promoTitle: Text?,
    val promoSubtitle: Text?,
    val promoSubtitleRegularPrice: Text?,
    val promoSubtitlePromoPrice: Text?,
    val promoButton: Button?,
    val restore: Button?,
    val legalInfo: Text?,
    val legalInfoLinks: Text?,
    val termsOfService: Text?,
    val privacyPolicy: Text?,
) {
    companion object {
        fun fromJson(json: String): Promo? {
            return try {
                Gson().fromJson(json, Promo::class.java)
            } catch (e: Exception) {
                // Any malformed JSON or type mismatch ends here as null, so a bad message yields
                // no promo instead of an exception reaching the caller.
                null
            }
        }
    }
}
