/*
 * Records one visible position, when it appeared, and whether it was counted.
 */
package com.torverel.trumpet.ui.carousel

data class ItemImpression(
    val position: Int,
    val visibleSince: Long,
    var impressionCounted: Boolean
)
