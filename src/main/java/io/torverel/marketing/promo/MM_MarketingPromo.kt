/*
 * Process-wide entry point that shows marketing modal and promo dialogs from JSON, tracks promo
 * purchases through an optional analytics wrapper, and forwards events to registered listeners.
 * Listener adds, removes and event deliveries are all posted to the main-thread Handler, so they
 * run in the order they were posted. Showing a promo clears the pending-purchase set and keeps the
 * dialog. A later productPurchased call that matches a pending entry tracks it, removes it and
 * dismisses that dialog.
 */
package io.torverel.marketing.promo

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import io.torverel.marketing.promo.analytics.AnalyticsProvider
import io.torverel.marketing.promo.analytics.AnalyticsWrapper
import io.torverel.marketing.promo.ui.MarketingModalDialogFragment
import io.torverel.marketing.promo.ui.MarketingPromoDialogFragment
import java.util.Collections
import org.json.JSONObject

/**
 * Call MM_MarketingPromo.initialize(..) with AnalyticsProvider to include tracking
 */
object MM_MarketingPromo {

    interface EventsListener {
        fun emitIvoryEvent(eventName: String)

        fun onPreparePurchase(productId: String)
        fun onPurchase(productId: String)
        fun onRestorePurchase()
    }

    /**
     * As a data class, equal fields mean the same set entry, so duplicate pending purchases
     * collapse into one.
     */
    internal data class PendingConfirmationPromoPurchase(
            val productId: String,
            val campaignId: String?,
            val campaignName: String?
    )

    /**
     * Holds the last promo dialog shown, so a matching purchase can dismiss it.
     */
    private var promoDialogFragment: DialogFragment? = null

    private val mainThread = lazy { Handler(Looper.getMainLooper()) }

    private val listeners = Collections.synchronizedList(mutableListOf<EventsListener>())

    /**
     * A plain, non-synchronized set; it is cleared on every promo show and drained by
     * productPurchased.
     */
    internal val analyticsPendingConfirmationPromoPurchase = mutableSetOf<PendingConfirmationPromoPurchase>()

    /**
     * Null until initialize is called, in which case analytics calls are skipped.
     */
    internal var analyticsWrapper: AnalyticsWrapper? = null

    @Synchronized
    internal fun emitEvent(event: (EventsListener) -> Unit) {
        // Delivery happens on the main thread, after any listener changes that were posted
        // earlier.
        this.mainThread.value.post {
            for (listener in this.listeners) {
                event(listener)
            }
        }
    }

    fun initialize(analyticsProvider: AnalyticsProvider) {
        this.analyticsWrapper = AnalyticsWrapper(analyticsProvider)
    }

    @Synchronized
    fun registerEventsListener(listener: EventsListener) {
        // Registration is queued rather than immediate, so an event posted before this call does
        // not reach the new listener.
        this.mainThread.value.post {
            this.listeners.add(listener)
        }
    }

    @Synchronized
    fun unregisterEventsListener(listener: EventsListener) {
        this.mainThread.value.post {
            this.listeners.remove(listener)
        }
    }

    private fun getInAppMessageName(inAppMessageData: String?): String? {
        // Returns the JSON "name" value; blank input, bad JSON or a missing key all give null.
        return if (!inAppMessageData.isNullOrBlank()) {
            try {
                val json = JSONObject(inAppMessageData)
                json.getString("name")
            } catch (e: Exception) {
                null
            }
        }
        else null
    }


    fun shouldShowMarketingModal(inAppMessageData: String?): Boolean {
        // Exact match against a fixed name, so null or any other name gives false.
        return "Maple Media Modal Popup" == getInAppMessageName(inAppMessageData)
    }

    fun showMarketingModal(activity: FragmentActivity, modalJson: String?) {
        // Does nothing for a finishing or destroyed activity or for blank JSON.
        if (!activity.isDestroyed && !activity.isFinishing && !modalJson.isNullOrBlank()) {
            MarketingModalDialogFragment.show(activity, modalJson)
        }
    }

    
    fun shouldShowMarketingPromo(inAppMessageData: String?): Boolean {
        return "Maple Media Marketing Promo" == getInAppMessageName(inAppMessageData)
    }

    /**
     * @param promoConfigJson: The promo config json
     */
    @JvmOverloads
    fun showMarketingPromo(
            activity: FragmentActivity,
            promoConfigJson: String?,
            requestRestore: Boolean = false
    ) {
        if (!activity.isDestroyed && !activity.isFinishing && !promoConfigJson.isNullOrBlank()) {
            // Pending purchases from an earlier promo are dropped, so only this promo's purchases
            // can match later.
            this.analyticsPendingConfirmationPromoPurchase.clear()
            this.promoDialogFragment = MarketingPromoDialogFragment.show(activity, promoConfigJson, requestRestore)
        }
    }

    fun productPurchased(productId: String?) {
        if (!productId.isNullOrBlank()) {
            // Only the first pending entry with this product id is tracked and removed.
            val promoPurchase = this.analyticsPendingConfirmationPromoPurchase.firstOrNull() { 
                it.productId == productId 
            }
            if (null != promoPurchase) {
                this.analyticsWrapper?.trackPromoPurchased(
                    promoPurchase.campaignId,
                    promoPurchase.campaignName,
                    promoPurchase.productId
                )
                
                this.analyticsPendingConfirmationPromoPurchase.remove(promoPurchase)
                
                try {
                    // Dismisses the last promo dialog shown, and any exception it throws is
                    // ignored.
                    this.promoDialogFragment?.dismissAllowingStateLoss()
                } catch (e: Exception) {
                    /* ignore */
                }
            }
        }
    }
}
