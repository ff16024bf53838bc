/*
 * Bridges the Ivory in-app message module to the MM_MarketingPromo library. initialize sets up
 * analytics forwarding and a custom-message listener, then starts the module process with the
 * subscription status and two callbacks. Every message and queue-completion event is posted to a
 * lazily created main-looper Handler. There, tryShowPromo asks the library whether the payload is
 * a promo or a modal and shows it on the current FragmentActivity. Module-process messages that
 * are neither are emitted back to Ivory, and registered completion callbacks run once the queue
 * reports completion.
 */
package com.torlerio.supersimpleshoppinglist.promo

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.torlerio.supersimpleshoppinglist.utils.Analytics
import com.torverel.ivorysdk.core.Ivory_Java
import com.torverel.ivorysdk.core.PlatformHelper
import io.torverel.marketing.promo.MM_MarketingPromo
import io.torverel.marketing.promo.analytics.AnalyticsProvider

object MarketingPromoHelper {

    /**
     * Set after any promo or modal is opened; nothing in this object resets it.
     */
    private var promoShown = false
    /**
     * Lazy, so the Handler is built on the first post rather than when the object loads.
     */
    @get:JvmName("lazyMainHandler") private val mainHandler: Handler by lazy { createMainHandler() }

    private var completedCallbacks = mutableListOf<MarketingPromoQueueCompletedCallback>()

    fun isPromoShown() = promoShown

    fun initialize(isSubscriber: Boolean) {
        MM_MarketingPromo.initialize(object : AnalyticsProvider {
            override fun trackEvent(event: String, params: Bundle?) {
                Analytics.logEvent(event = event, params = params)
            }
        })

        val java = Ivory_Java.Instance

        // Custom messages from this listener are shown when recognized and otherwise dropped. The
        // module-process callback below works differently: it emits data it does not recognize.
        java.Events.AddSystemEventListener(
            Ivory_Java.SystemEvents.IN_APP_MESSAGES_ShowCustomMessage
        )
        { event, data ->
            dispatchCustomMessage(event, data)
        }

        // The third argument receives queue completion and the fourth receives each message.
        java.InAppMessages.StartModuleProcess(
            toSubscriptionStatus(isSubscriber),
            null,
            { notifyQueueCompleted(it) },
            { event, data -> postPromoOrEmit(event, data) },
            ""
        )
    }

    fun setSubscriptionStatus(isSubscriber: Boolean) {
        Ivory_Java.Instance.UserProfile.SetAppSubscriptionStatus(
            toSubscriptionStatus(isSubscriber)
        )
    }

    fun notifyProductPurchased(productId: String?) {
        MM_MarketingPromo.productPurchased(productId)
    }

    fun addEventsListener(listener: MM_MarketingPromo.EventsListener) {
        MM_MarketingPromo.registerEventsListener(listener)
    }

    /**
     * Null is ignored and duplicates are not filtered, so a callback added twice runs twice.
     * remove takes out only the first match.
     */
    fun addQueueCompletedCallback(listener: MarketingPromoQueueCompletedCallback?) {
        if (listener == null) return
        completedCallbacks.add(listener)
    }

    fun removeEventsListener(listener: MM_MarketingPromo.EventsListener) {
        MM_MarketingPromo.unregisterEventsListener(listener)
    }

    fun removeQueueCompletedCallback(listener: MarketingPromoQueueCompletedCallback?) {
        if (listener == null) return
        completedCallbacks.remove(listener)
    }

    private fun dispatchCustomMessage(event: String, data: String) {
        // The payload, not the event name, is what gets checked and shown.
        getMainHandler().post { showPromoOnMain(data) }
    }

    private fun showPromoOnMain(event: String) {
        tryShowPromo(event)
    }

    /**
     * If both checks would accept a payload, the promo check wins. The method returns true
     * whenever either check passes, even when no FragmentActivity is current and nothing opens; in
     * that case the caller neither shows nor emits the message.
     */
    private fun tryShowPromo(messageId: String): Boolean {
        when {
            MM_MarketingPromo.shouldShowMarketingPromo(messageId) -> {
                val activity = PlatformHelper.Instance.GetActivity() as? FragmentActivity
                if (activity != null) {
                    MM_MarketingPromo.showMarketingPromo(
                        activity = activity,
                        promoConfigJson = messageId
                    )
                    promoShown = true
                }
                return true
            }

            MM_MarketingPromo.shouldShowMarketingModal(messageId) -> {
                val activity = PlatformHelper.Instance.GetActivity() as? FragmentActivity
                if (activity != null) {
                    MM_MarketingPromo.showMarketingModal(activity, messageId)
                    promoShown = true
                }
                return true
            }
        }
        return false
    }

    private fun postPromoOrEmit(event: String, data: String) {
        getMainHandler().post { tryShowPromoOrEmit(event, data) }
    }

    private fun tryShowPromoOrEmit(event: String, data: String) {
        if (!tryShowPromo(data)) {
            // Data that neither check accepts is handed back to Ivory as an event.
            Ivory_Java.Instance.Events.Emit(data)
        }
    }

    private fun notifyQueueCompleted(event: String) {
        getMainHandler().post { invokeCompletedCallbacks() }
    }

    private fun invokeCompletedCallbacks() {
        if (completedCallbacks.isNotEmpty()) {
            // The loop runs over a copy, so a callback can remove itself mid-loop without a
            // ConcurrentModificationException.
            completedCallbacks.toList().forEach { it.onCompleted() }
        }
    }

    private fun getMainHandler() = mainHandler

    private fun createMainHandler(): Handler {
        val looper = Looper.getMainLooper()
        return Handler(looper)
    }

    private fun toSubscriptionStatus(isSubscriber: Boolean) =
        if (isSubscriber) {
            Ivory_Java.SubscriptionStatus.Subscriber
        } else {
            Ivory_Java.SubscriptionStatus.NonSubscriber
        }

    interface MarketingPromoQueueCompletedCallback {
        fun onCompleted()
    }
}
