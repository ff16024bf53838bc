/*
 * Holds the in-memory config map and its last fetch time; a refresh is due when either is unset or
 * StorageUtils reports the interval has elapsed.
 */
package com.torverel.trumpet.data

import com.torverel.trumpet.model.GlobalConfig
import com.torverel.trumpet.util.StorageUtils

internal object ConfigsStorage {

    var configs: Map<String, Map<String, GlobalConfig>>? = null
    var lastFetchTime: Long? = null

    fun needsRefresh(): Boolean = when {
        configs == null || lastFetchTime == null -> true
        else -> StorageUtils.isRefreshDue(lastFetchTime ?: 0L)
    }
}
