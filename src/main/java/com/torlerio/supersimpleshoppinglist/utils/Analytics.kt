package com.torlerio.supersimpleshoppinglist.utils

import android.os.Bundle

import com.torlerio.supersimpleshoppinglist.billing.BillingActivity
import com.torverel.ivorysdk.core.Ivory_Java

object Analytics {
    /**
     * Picks the overload by whether extra parameters were given, so events without parameters
     * don't send an empty Bundle.
     */
    fun logEvent(event: String, params: Bundle? = null) {
        if (params != null) {
            Ivory_Java.AnalyticsHelper.LogEvent(event, params)
        } else {
            Ivory_Java.AnalyticsHelper.LogEvent(event)
        }
    }

    /**
     * Fired when post notification permission is declined on the system's prompt
     */
    fun logPushPromptNotEnabled() {
        logEvent("push_prompt_not_enabled")
    }

    /**
     * Fired when post notification permission is allowed on the system's prompt
     */
    fun logPushPromptAllow() {
        logEvent("push_prompt_allow")
    }

    /**
     * Fired when we request post notification permissions
     */
    fun logPushPrompt() {
        logEvent("push_prompt")
    }

    /**
     * Fired for the trumpet side menu button
     */
    fun logTrumpetSideMenuButton() {
        logEvent("trumpet_side_menu_button")
    }

    /**
     * Fired when Subscription Screen is shown
     */
    fun logSubscriptionScreenShown() {
        logEvent("subscription_screen_shown")
    }

    /**
     * Subscription status wins over in-app purchases. A user owning both is reported as
     * Subscriber, and one owning neither as Free.
     */
    fun updatePurchaseStatus(activity: BillingActivity) {
        val subscriptions = activity.ownedSubscriptions
        val inAppPurchases = activity.ownedInAppProducts

        when {
            subscriptions!!.isNotEmpty() -> {
                Ivory_Java.AnalyticsHelper.SetPurchaseStatusUserProperty(
                    Ivory_Java.PurchaseStatus.Subscriber
                )
            }
            inAppPurchases!!.isNotEmpty() -> {
                Ivory_Java.AnalyticsHelper.SetPurchaseStatusUserProperty(Ivory_Java.PurchaseStatus.IAP)
            }
            else -> {
                Ivory_Java.AnalyticsHelper.SetPurchaseStatusUserProperty(Ivory_Java.PurchaseStatus.Free)
            }
        }
    }
}
