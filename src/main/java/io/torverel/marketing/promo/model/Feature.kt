/*
 * Feature entry that pairs a required title and subtitle with an image.
 */
package io.torverel.marketing.promo.model

data class Feature(
    val title: String,
    val subtitle: String,
    val image: ImageInfo,
)
