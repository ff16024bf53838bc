/*
 * Image location with optional width and height; every field is nullable.
 */
package io.torverel.marketing.promo.model

data class ImageInfo(
    val url: String?,
    val width: Int?,
    val height: Int?,
)
