/*
 * Decides when to ask the user for an app review, and shows either a custom five-star pre-prompt
 * or the Play in-app review flow. initialize stores the app, the analytics wrapper and the parsed
 * configuration, and must run first. Until then the lateinit fields throw on access and the null
 * fullConfig makes every config lookup return null. DataProvider keeps the counters: sessions,
 * core actions, pre-prompt shows, last request date and rate taps. getReviewConfig picks a
 * ReviewConfig from the core action count, and the eligibility and throttling checks read that
 * config. Outcomes go back through the optional listener.
 */
package io.torverel.app.review

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import io.torverel.app.review.analytics.AnalyticsProvider
import io.torverel.app.review.analytics.AnalyticsWrapper
import io.torverel.app.review.config.App
import io.torverel.app.review.config.ConfigJsonParser
import io.torverel.app.review.config.FullConfig
import io.torverel.app.review.config.ReviewConfig
import io.torverel.app.review.config.pickConfig
import io.torverel.app.review.data.DataProvider
import io.torverel.app.review.ui.BasicFiveStarsRatingPrompt
import io.torverel.app.review.ui.RatingPromptStyle
import io.torverel.app.review.util.MM_AppReviewsCrashHandler
import io.torverel.app.review.util.daysToMillis
import io.torverel.commons.android.MM_ConnectionUtils

object MM_AppReviewHelper {
    interface OnReviewRequestedResultListener {
        fun onReviewFlowLaunched()
        fun onPromptShown()
        fun onPromptDismissed()
        fun onPromptSkipped()
        fun onPromptFailed()
    }

    lateinit var app: App
    lateinit var analyticsWrapper: AnalyticsWrapper
    /**
     * Stays null until initialize or updateConfig parses JSON; while null, getReviewConfig returns
     * null, so eligibility checks return false and showRatingPromptIfEligible returns without
     * calling the listener.
     */
    private var fullConfig: FullConfig? = null

    @JvmStatic
    fun initialize(context: Context, app: App, configJson: String, currentSessionNumber: Long, analyticsProvider: AnalyticsProvider) {
        this.app = app
        analyticsWrapper = AnalyticsWrapper(analyticsProvider)
        DataProvider.setCurrentSession(context, currentSessionNumber)
        // There is no try/catch here, so a parse exception reaches the caller, unlike
        // updateConfig, which swallows it.
        fullConfig = ConfigJsonParser.parseFullConfig(configJson)
    }

    /**
     * Returns true on the first reason that applies: the show cap is reached, the session
     * cool-down is active, or the core-action cool-down is active.
     */
    private fun isThrottled(context: Context, configForCounter: ReviewConfig): Boolean {
        if (DataProvider.getPrePromptShowCount(context) >= configForCounter.prePromptShowCap) {
            return true
        }

        val lastSessionPrePromptWasDisplayed = DataProvider.getLastSessionPrePromptWasDisplayed(context)
        val currentSessionNumber = DataProvider.getCurrentSession(context)
        // The comparison is inclusive: with the last display in session 3, current session 5 and a
        // cool-down of 2, the difference 2 <= 2 still throttles, and session 6 is the first one
        // allowed.
        val isInSessionCoolDown = (currentSessionNumber - lastSessionPrePromptWasDisplayed) <= configForCounter.prePromptSessionsCoolDown

        if (isInSessionCoolDown) {
            return true
        }

        val coreActionCountWhenPrePromptWasTriggered = DataProvider.getCoreActionCountWhenPrePromptWasTriggered(context)
        val coreActionsCount = DataProvider.getCoreActionsCount(context)
        // The same inclusive rule applies to core actions counted since the pre-prompt was last
        // triggered.
        val isInCoreActionsCoolDown = (coreActionsCount - coreActionCountWhenPrePromptWasTriggered) <=
                configForCounter.prePromptCoreActionsCoolDown
        if (isInCoreActionsCoolDown) {
            return true
        }

        return false
    }

    @JvmStatic
    fun recordSessionStart(context: Context) {
        DataProvider.setLastSessionWithCrash(context, DataProvider.getCurrentSession(context))
    }

    @JvmStatic
    fun recordActionEvent(context: Context, actionName: String) {

        // Raising this count can change which ReviewConfig getReviewConfig picks, and it also
        // advances the core-action cool-down.
        DataProvider.incrementCoreActionsCount(context)
    }

    @JvmStatic
    fun requestReview(activity: Activity) {
        if (activity.isDestroyed || activity.isFinishing) return

        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()
        // The request is asynchronous, so the activity may be gone by the time the listener runs.
        request.addOnCompleteListener { task ->
            launchReviewFlowOnComplete(activity, manager, task)
        }
    }

    private fun launchReviewFlowOnComplete(activity: Activity, manager: ReviewManager, task: Task<ReviewInfo?>) {
        // The activity state is checked again because it can be destroyed between the request and
        // this callback. A failed task or a null result ends the flow with no callback to the
        // caller.
        if (task.isSuccessful && !activity.isDestroyed && !activity.isFinishing) {
            val reviewInfo = task.result ?: return
            manager.launchReviewFlow(activity, reviewInfo)
        }
    }

    // --- Décision prompt ---
    @JvmStatic
    fun showRatingPromptIfEligible(activity: FragmentActivity, ratingPromptStyle: RatingPromptStyle, listener: OnReviewRequestedResultListener?) {
        // A missing config ends the call without notifying the listener at all.
        val config = getReviewConfig(activity) ?: return
        if (shouldRequestReview(activity, config)) {
            showRatingPrompt(activity, ratingPromptStyle, listener, config)
            return
        }

        // This runs when the pre-prompt is disabled or throttled: it falls back to the Play flow
        // if the config allows it, and otherwise reports failure.
        if (isPromptEnabled(config)) {
            analyticsWrapper.trackInAppReviewTriggered()
            requestReview(activity)
            // The listener is told right after the request is issued, before Play answers, so this
            // does not confirm that the review UI appeared.
            listener?.onReviewFlowLaunched()
            // The stored timestamp becomes the base that isReviewTimeReached adds the reprompt
            // interval to.
            DataProvider.setLastReviewRequestDate(activity, System.currentTimeMillis())
        } else {
            listener?.onPromptFailed()
        }
    }

    @JvmStatic
    fun installCrashHandler(context: Context): MM_AppReviewsCrashHandler {
        return createCrashHandler(context)
    }

    @JvmStatic
    fun createCrashHandler(
        context: Context,
        currentHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler(),
    ): MM_AppReviewsCrashHandler {
        // Returning the installed handler keeps repeated calls from wrapping this handler inside
        // itself.
        if (currentHandler is MM_AppReviewsCrashHandler) {
            return currentHandler
        }

        // The previous default handler is passed in so the new handler can hold it.
        val handler = MM_AppReviewsCrashHandler(context, currentHandler)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        return handler
    }

    private fun shouldRequestReview(context: Context, configForCounter: ReviewConfig): Boolean {
        if (!configForCounter.showPrePrompt) {
            return false
        }

        return !isThrottled(context, configForCounter)
    }
    private fun isReviewTimeReached(context: Context): Boolean {
        val config = getReviewConfig(context)
        if (config == null) return false

        if (!config.repromptIfUserRated) return false

        val lastReviewRequestDate = DataProvider.getLastReviewRequestDate(context)
        // Zero is read as "no request recorded yet", so the reprompt interval never counts as
        // elapsed.
        if (lastReviewRequestDate == 0L) return false

        // The next allowed date is the last request time plus repromptIntervalDays converted by
        // daysToMillis.
        val nextRequestDate = lastReviewRequestDate + config.repromptIntervalDays.daysToMillis()
        val now = System.currentTimeMillis()

        return now >= nextRequestDate
    }

    @JvmStatic
    fun isActionEligible(context: Context, actionName: String): Boolean {
        // 1) Connexion nécessaire
        if (!MM_ConnectionUtils.isConnected(context)) return false

        // 2) Déjà une review PREPROMPT dans la session ?
        if (DataProvider.isPrePromptDisplayedThisSession(context)) return false

        // 3) Crash dans la session précédente ?
        if (DataProvider.isCrashInPreviousSession(context)) return false

        // 4) Si l'utilisateur a déjà tapé Rate, ne pas redemander avant le délai de relance
        if (DataProvider.hasUserTappedRate(context) && !isReviewTimeReached(context)) return false

        // 5) Action-trigger
        val config = getReviewConfig(context)
        if (config == null) return false
        // Only action names listed in the chosen config's triggers qualify, and the match is
        // exact.
        if (!config.coreActionTriggers.contains(actionName)) return false

        return true
    }


    private fun isPromptEnabled(config: ReviewConfig): Boolean {
        return config.useInAppRatingLibrary
    }

    @JvmStatic
    fun showRatingPrompt(
        activity: FragmentActivity,
        ratingPromptStyle: RatingPromptStyle,
        listener: OnReviewRequestedResultListener?,
        configForCounter: ReviewConfig?,
    ) {
        if (configForCounter == null) return
        showBasicPrompt(activity, configForCounter.prePromptStyle, ratingPromptStyle, listener)
        // onPromptShown fires right after the show call returns, independent of what the prompt
        // later reports through the same listener.
        listener?.onPromptShown()
    }

    private fun showBasicPrompt(activity: FragmentActivity, prePromptStyle: String, ratingPromptStyle: RatingPromptStyle, listener: OnReviewRequestedResultListener?) {
        BasicFiveStarsRatingPrompt.show(activity, ratingPromptStyle, listener)
    }


    // Permet de mettre à jour la config en live
    @JvmStatic
    fun updateConfig(configJson: String) {
        try {
            // If parsing throws, the previous configuration stays in place.
            fullConfig = ConfigJsonParser.parseFullConfig(configJson)
        } catch (e: Exception) { }
    }

    fun getReviewConfig(context: Context): ReviewConfig? {
        // Choix auto de la config éligible selon nombre d'actions
        val coreActionsCount = DataProvider.getCoreActionsCount(context)
        val config = fullConfig ?: return null
        // pickConfig receives the current core action count, so the active config can change as
        // recordActionEvent raises that count.
        return pickConfig(coreActionsCount, config)
    }
}
