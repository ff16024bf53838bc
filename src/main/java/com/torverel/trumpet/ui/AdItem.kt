package com.torverel.trumpet.ui

/**
 * A representation to display a single ad.
 */
data object AdItem : FeedItem()
