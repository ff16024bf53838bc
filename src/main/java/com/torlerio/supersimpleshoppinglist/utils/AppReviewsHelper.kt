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

    private val ratingPromptStyle = RatingPromptStyle(brandImageRes = R.drawable.billing_seal_platinum)

    @JvmStatic
    fun initAppReviews(context: Context) {
        val app = App("Super Simple Shopping List", "com.torlerio.supersimpleshoppinglist")
        val config = RemoteConfig.appReviewsConfig()
        val launchCount =
            Ivory_Java.Instance.Metrics.GetValueLong(Ivory_Java.SystemMetrics.APPLICATION_LaunchCount)
        // The launch count is read once at init. Review analytics are forwarded through
        // Analytics.logEvent.
        MM_AppReviewHelper.e(context, app, config, launchCount, object : AnalyticsProvider {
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
     * h is always called with the action first. k is called only when s then returns true for the
     * same action name.
     */
    private fun triggerReviewAction(activity: FragmentActivity, actionName: String) {
        MM_AppReviewHelper.h(activity, actionName)
        if (MM_AppReviewHelper.s(activity, actionName)) {
            MM_AppReviewHelper.k(activity, ratingPromptStyle, null)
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

    /**
     * Re-reads RemoteConfig so a later fetch reaches MM_AppReviewHelper without calling
     * initAppReviews again.
     */
    @JvmStatic
    fun refreshReviewConfig() {
        val config = RemoteConfig.appReviewsConfig()
        MM_AppReviewHelper.w(config)
    }
}
