/*
 * Forwards Trumpet library events to the app's Analytics. Errors are reported to Crashlytics as
 * exceptions wrapping the message, but only when performance consent has been given.
 */
package com.torlerio.supersimpleshoppinglist.trumpet

import android.os.Bundle
import com.torlerio.supersimpleshoppinglist.utils.Analytics
import com.torlerio.supersimpleshoppinglist.utils.IvoryHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torverel.trumpet.analytics.AnalyticsProvider

object TrumpetAnalytics: AnalyticsProvider {
    override fun logEvent(event: String, params: Bundle) {
        Analytics.logEvent(event = event, params = params)
    }

    override fun logError(errorMessage: String) {
        if (IvoryHelper.hasPerformanceConsent()) {
            FirebaseCrashlytics.getInstance().recordException(Exception(errorMessage))
        }
    }
}
