/*
 * Reports whether a refresh is due, comparing time since lastRefreshTime in epoch milliseconds
 * against ConfigDataProvider.refreshInterval hours.
 */
package com.torverel.trumpet.util

import com.torverel.trumpet.data.ConfigDataProvider
import java.util.concurrent.TimeUnit

internal object StorageUtils {
    fun isRefreshDue(lastRefreshTime: Long): Boolean {
        val refreshInterval = TimeUnit.HOURS.toMillis(ConfigDataProvider.refreshInterval.toLong())
        val currentTime = System.currentTimeMillis()
        // With a 6-hour interval, a refresh exactly 6 hours ago counts as due.
        return currentTime - lastRefreshTime >= refreshInterval
    }
}
