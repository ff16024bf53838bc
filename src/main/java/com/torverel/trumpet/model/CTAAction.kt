/*
 * Action a CTA button triggers: its type plus an optional URL or deeplink.
 */
package com.torverel.trumpet.model

data class CTAAction(
    val type: ActionType,
    val url: String?,
    val deeplink: String?,
)
