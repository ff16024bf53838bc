package com.torverel.trumpet.ads

import android.content.Context
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.ui.FeedItem
import com.torverel.trumpet.ui.LayoutType
import com.torverel.trumpet.ui.PromoItem

/**
 * Plain stand-in for the native ads of the feeds: no native ad network is linked in this build, so
 * no ad is ever loaded and a feed holds its promos alone.
 */
internal object NativeAdsProvider {

    /** Ad loading would pause while the carousel scrolls; with no ads there is nothing to pause. */
    fun setScrolling(scrolling: Boolean) {}

    /** Would stop the ad refresh; nothing is running. */
    fun stop() {}

    fun buildFeed(context: Context, layoutType: LayoutType, promos: List<Promo>): List<FeedItem> =
        promos.map { PromoItem(it) }
}
