package io.torverel.marketing.promo.model

/**
 * color and backgroundColor are hex strings; url is set only on links.
 */
data class Text(
    val text: String?,
    val color: String?,
    val backgroundColor: String?,
    val url: String?,
)
