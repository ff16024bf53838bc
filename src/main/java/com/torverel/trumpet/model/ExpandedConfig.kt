/*
 * Bundles title, subtitle and message text settings with a call-to-action button configuration.
 */
package com.torverel.trumpet.model

data class ExpandedConfig(
    val title: TextConfig,
    val subtitle: TextConfig,
    val message: TextConfig,
    val ctaButton: CtaButtonConfig,
)
