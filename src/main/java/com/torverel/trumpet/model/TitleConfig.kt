package com.torverel.trumpet.model

/**
 * Title shown above the carousel and in the news feed.
 */
data class TitleConfig(
    val text: String,
)
