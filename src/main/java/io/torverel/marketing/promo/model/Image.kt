/*
 * Image with an optional colour and type; Type lists the known type strings.
 */
package io.torverel.marketing.promo.model

data class Image(
    val image: ImageInfo,
    val color: String?,
    val type: String?,
) {

    companion object {

        enum class Type(val value: String) {
            PADDING("padding"),
            FULL_BLEED("full-bleed"),
        }
    }
}
