package io.torverel.marketing.promo.analytics

import android.os.Bundle

/**
 * Receives every event AnalyticsWrapper builds, with its name and optional Bundle.
 */
interface AnalyticsProvider {
    /**
     * Track an event with analytics.
     * @param event The name of the event being tracked.
     * @param params Extra parameters the event has.
     */
    fun trackEvent(event: String, params: Bundle? = null)
}
