/*
 * Holds the last loaded promo list and fetch time in memory. needsRefresh asks for a download when
 * the list is empty, when no fetch time is recorded, or when StorageUtils.isRefreshDue says the
 * time is stale.
 */
package com.torverel.trumpet.data

import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.util.StorageUtils

internal object PromosStorage {
    private var promos: List<Promo> = listOf()
    private var lastFetchTime: Long? = null

    fun getPromos() = promos
    fun setPromos(value: List<Promo>) {
        promos = value
    }

    fun setLastFetchTime(value: Long?) {
        lastFetchTime = value
    }

    fun needsRefresh(): Boolean {
        return if (promos.isEmpty())
            true
        else
            (lastFetchTime == null || StorageUtils.isRefreshDue(lastFetchTime ?: 0L))
    }
}
