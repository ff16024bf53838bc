/*
 * Defines event reporting as one call that takes an event name and an optional Bundle of
 * parameters.
 */
package io.torverel.app.review.analytics

import android.os.Bundle

interface AnalyticsProvider {

    fun trackEvent(event: String, params: Bundle? = null)
}
