/*
 * Wraps a color string; colorInt parses it on every read and throws on unknown formats.
 */
package com.torverel.trumpet.model

@JvmInline
value class Color(private val value: String) {

    val colorInt: Int
        get() = android.graphics.Color.parseColor(value)
}
