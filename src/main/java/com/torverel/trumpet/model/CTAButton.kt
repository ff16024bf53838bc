/*
 * Call-to-action button: optional label and colors, a required action and an optional hide rule.
 */
package com.torverel.trumpet.model

data class CTAButton(
    val text: String? = null,
    val textColor: Color?,
    val backgroundColor: Color?,
    val androidAction: CTAAction,
    val hide: Hide?,
)
