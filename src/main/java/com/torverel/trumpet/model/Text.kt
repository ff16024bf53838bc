/*
 * Holds display text with a nullable color for that text.
 */
package com.torverel.trumpet.model

data class Text(
    val text: String,
    val textColor: Color?,
)
