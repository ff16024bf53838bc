/*
 * Sealed base type that feed entries such as AdItem extend.
 */
package com.torverel.trumpet.ui

sealed class FeedItem
