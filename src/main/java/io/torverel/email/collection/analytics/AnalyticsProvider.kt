/*
 * Receives each named analytics event, with an optional Bundle of parameters.
 */
package io.torverel.email.collection.analytics

import android.os.Bundle

interface AnalyticsProvider {
    fun trackEvent(event: String, params: Bundle? = null)
}
