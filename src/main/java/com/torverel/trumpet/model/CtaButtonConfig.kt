/*
 * Pairs a call-to-action button's text and background colors with its label settings.
 */
package com.torverel.trumpet.model

data class CtaButtonConfig(
    val textColor: Color,
    val backgroundColor: Color,
    val text: CtaTextConfig,
)
