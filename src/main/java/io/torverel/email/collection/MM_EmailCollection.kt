package io.torverel.email.collection

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import io.torverel.email.collection.analytics.AnalyticsProvider
import io.torverel.email.collection.analytics.AnalyticsWrapper
import io.torverel.email.collection.model.MM_EmailCollectionConfig
import io.torverel.email.collection.model.MM_EmailCollectionUiType
import io.torverel.email.collection.ui.EmailCollectionDialogFragment
import io.torverel.email.collection.util.DialogFragmentUtils
import io.torverel.email.collection.util.Prefs
import java.util.Collections

/**
 * Main class for the email collection module. Consists of the following features:
 * 1. [analyticsWrapper]: Analytics wrapper, set up through [initAnalytics].
 * 2. [EventsListener]: A common interface used for notifying the containing app of certain events
 * such as when new email is submitted or dialog is closed.
 * 3. Checking criteria for showing dialog:
 *      a. [shouldShowAtSession]: Returns [true] if dialog should show at the current session, based on
 *      whether the current session matches the cadence.
 *      b. [canShowOnboarding]: Returns [true] if dialog can be displayed as onboarding, based on
 *      whether the user is not premium, has not provided an email and onboarding was not shown before.
 * 4. Methods for displaying dialog: [showDialog] and [showFullScreen].
 * 5. [initAnalytics]: Function for initializing the [AnalyticsProvider] for the [AnalyticsWrapper].
 */
class MM_EmailCollection(private val context: Context) {
    companion object {
        /**
         * Throws until instantiate has been called at least once; there is no lazy fallback.
         */
        @Synchronized
        fun requireInstance(): MM_EmailCollection {
            return instance ?: throw RuntimeException("EmailCollection was not instantiated. Instantiate " +
                "the EmailCollection singleton by calling MM_EmailCollection.instantiate(context: Context) prior to calling this function")
        }

        @Synchronized
        fun instantiate(context: Context) {
            // Keeps the application context, so the singleton never holds an Activity. Calling
            // again replaces the instance and drops its listeners and lastTriggeredSession.
            instance = MM_EmailCollection(context.applicationContext)
        }

        private var instance: MM_EmailCollection? = null

        /**
         * Runs only from runnables posted to the main looper, so list changes happen in post
         * order.
         */
        private fun addListenerOnMainThread(instance: MM_EmailCollection, listener: EventsListener) {
            instance.listeners.add(listener)
        }
        private fun removeListenerOnMainThread(instance: MM_EmailCollection, listener: EventsListener) {
            instance.listeners.remove(listener)
        }

        private fun notifyListeners(instance: MM_EmailCollection, event: (EventsListener) -> Unit) {
            instance.listeners.forEach { event(it) }
        }
    }

    /**
     * The main-looper Handler is created on first use, not when the class is constructed.
     */
    private val mainThread = lazy { Handler(Looper.getMainLooper()) }

    private val mainHandler: Handler
        get() = mainThread.value

    /**
     * Adds, removes and notifications all run on the main thread, so a listener added before
     * postEvent receives that event.
     */
    private val listeners: MutableList<EventsListener> = Collections.synchronizedList(mutableListOf<EventsListener>())
    /**
     * -1 never equals a counted session, because a dialog shows only when sessions > 0.
     */
    private var lastTriggeredSession = -1L
    /**
     * Reading this before initAnalytics throws UninitializedPropertyAccessException.
     */
    lateinit var analyticsWrapper: AnalyticsWrapper

    fun shouldShowAtSession(emailCollectionAppSessions: Long, sessions: Long, isPremiumUser: Boolean): Boolean {
        // The cadence check comes after `emailCollectionAppSessions > 0L`, so a zero cadence never
        // reaches the modulo. Example: cadence 3 shows at sessions 3, 6, 9.
        val shouldShow = (!isPremiumUser &&
            !hasProvidedEmail() &&
            !hasShownUiType(MM_EmailCollectionUiType.IN_APP) &&
            lastTriggeredSession != sessions &&
            emailCollectionAppSessions > 0L && sessions > 0L && (sessions % emailCollectionAppSessions) == 0L)
        // Records the session, so a second call with the same sessions value returns false.
        if (shouldShow) {
            lastTriggeredSession = sessions
        }
        return shouldShow
    }

    /**
     * Unlike shouldShowAtSession, this has no cadence check and records nothing; only the
     * ONBOARDING flag in Prefs stops repeats.
     */
    fun canShowOnboarding(isPremiumUser: Boolean): Boolean {
        return !isPremiumUser && !hasProvidedEmail() &&
                !hasShownUiType(MM_EmailCollectionUiType.ONBOARDING)
    }

    @Synchronized
    fun postEvent(event: EventsListener.() -> Unit) {
        // Listeners are always called on the main thread, whichever thread posts the event.
        mainHandler.post {
            notifyListeners(this) {
                it.event()
            }
        }
    }

    /**
     * @param analyticsProvider: Interface provider for add analytics events from the containing app
     */
    fun initAnalytics(analyticsProvider: AnalyticsProvider) {
        analyticsWrapper = AnalyticsWrapper(analyticsProvider)
    }

    /**
     * @return returns whether email collection dialog has been shown for the given [uiType]
     */
    fun hasShownUiType(uiType: MM_EmailCollectionUiType): Boolean {
        return Prefs.isDoNotShowAgain(context, uiType)
    }

    /**
     * @return returns whether user has provided email via email collection
     */
    fun hasProvidedEmail(): Boolean {
        return Prefs.isEmailSubmitted(context)
    }

    @Synchronized
    fun addListener(listener: EventsListener) {
        mainHandler.post {
            addListenerOnMainThread(this, listener)
        }
    }

    /**
     * Interface for listening to certain events such as on click submit [onEmailSubmitted] or onClosed [onClosed].
     */
    interface EventsListener {
        fun onEmailSubmitted(email: String, optedInToPersonalization: Boolean, viaDiscountOffer: Boolean)
        fun onClosed()
    }

    /**
     * @param activity: Activity dialogFragment is being placed on
     * @param showAsDialog: If true, the screen is shown as a dialog, else as a regular
     * [EmailCollectionDialogFragment] instance
     */
    fun showDialog(activity: FragmentActivity, config: MM_EmailCollectionConfig, showAsDialog: Boolean) {
        // showAsDialog chooses between newDialogInstance and newInstance; both go through the same
        // showDialogFragment call.
        DialogFragmentUtils.showDialogFragment(activity, when {
            showAsDialog -> EmailCollectionDialogFragment.newInAppDialogFragment(config)
            else -> EmailCollectionDialogFragment.newInAppFragment(config)
        })
    }

    fun showFullScreen(activity: FragmentActivity, config: MM_EmailCollectionConfig) {
        DialogFragmentUtils.showDialogFragment(activity, EmailCollectionDialogFragment.newOnboardingFragment(config))
    }

    @Synchronized
    fun removeListener(listener: EventsListener) {
        mainHandler.post {
            removeListenerOnMainThread(this, listener)
        }
    }
}
