/*
 * Destination for analytics output, taking named events with a Bundle and plain error messages.
 */
package com.torverel.trumpet.analytics

import android.os.Bundle

interface AnalyticsProvider {
    fun logEvent(event: String, params: Bundle)
    fun logError(errorMessage: String)
}
