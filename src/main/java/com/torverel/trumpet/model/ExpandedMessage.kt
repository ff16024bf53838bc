package com.torverel.trumpet.model

/**
 * Content of the expanded screen; each null field falls back to the promo's own value.
 */
data class ExpandedMessage(
    val backgroundImage: Image?,
    val title: Text?,
    val subtitle: Text?,
    val icon: Image?,
    val ctaButton: CTAButton?,
    val message: Message,
    val footerAdUrl: String?,
) {
    /**
     * HTML body text, or the url of a page shown instead of it.
     */
    data class Message(
        val text: String,
        val textColor: Color?,
        val url: String?,
    )
}
