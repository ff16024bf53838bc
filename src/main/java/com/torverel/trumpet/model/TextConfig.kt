/*
 * Holds a required, non-null text color as configuration.
 */
package com.torverel.trumpet.model

data class TextConfig(
    val textColor: Color,
)
