package com.torverel.trumpet.ui

import com.torverel.trumpet.model.Promo

/**
 * A representation to display a single promo.
 */
data class PromoItem(val promo: Promo) : FeedItem()
