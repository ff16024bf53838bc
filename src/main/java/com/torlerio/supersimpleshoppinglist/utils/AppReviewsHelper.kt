/*
 * Connects the app to the MM_AppReviewHelper rating library. initAppReviews passes the app
 * identity, the remote review config and the Ivory launch count, and sends the library's tracked
 * events through Analytics.logEvent. Each user-action hook records a named action and may then
 * show the rating prompt, while refreshReviewConfig pushes a newer remote config into the library.
 */
package com.torlerio.supersimpleshoppinglist.utils

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.torlerio.supersimpleshoppinglist.R
import com.torlerio.supersimpleshoppinglist.ads.RemoteConfig
import com.torverel.ivorysdk.core.Ivory_Java

import io.torverel.app.review.MM_AppReviewHelper
import io.torverel.app.review.analytics.AnalyticsProvider
import io.torverel.app.review.config.App
import io.torverel.app.review.ui.RatingPromptStyle

object AppReviewsHelper {

    /**
     * One style instance is reused for every prompt shown.
     */
    private val ratingPromptStyle = RatingPromptStyle()

    @JvmStatic
    fun initAppReviews(context: Context) {
        val app = App("Super Simple Shopping List", "com.torlerio.supersimpleshoppinglist")
        val config = RemoteConfig.getAppReviewsConfig()
        // Read once at initialization and not refreshed afterward by this helper.
        val launchCount =
            Ivory_Java.Instance.Metrics.GetValueLong(Ivory_Java.SystemMetrics.APPLICATION_LaunchCount)
        MM_AppReviewHelper.initialize(context, app, config, launchCount, object : AnalyticsProvider {
            override fun trackEvent(name: String, extraData: Bundle?) {
                Analytics.logEvent(name, extraData)
            }
        })
    }

    @JvmStatic
    fun onItemsAdded(activity: FragmentActivity) {
        triggerReviewAction(activity, "add_items")
    }

    /**
     * recordActionEvent is always called with the action first. showRatingPromptIfEligible is
     * called only when isActionEligible then returns true for the same action name.
     */
    private fun triggerReviewAction(activity: FragmentActivity, actionName: String) {
        MM_AppReviewHelper.recordActionEvent(activity, actionName)
        if (MM_AppReviewHelper.isActionEligible(activity, actionName)) {
            MM_AppReviewHelper.showRatingPromptIfEligible(activity, ratingPromptStyle, null)
        }
    }

    @JvmStatic
    fun onCategoryItemsDeleted(activity: FragmentActivity) {
        triggerReviewAction(activity, "delete_all_in_category")
    }

    @JvmStatic
    fun onColorsSorted(activity: FragmentActivity) {
        triggerReviewAction(activity, "sort_colors")
    }

    @JvmStatic
    fun refreshReviewConfig() {
        val config = RemoteConfig.getAppReviewsConfig()
        // Only the config is replaced; initialize is not called again, so the app identity and
        // launch count passed earlier are left as they were.
        MM_AppReviewHelper.updateConfig(config)
    }
}
