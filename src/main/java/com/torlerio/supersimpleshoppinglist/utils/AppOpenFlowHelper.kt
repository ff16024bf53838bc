/*
 * Decides when to show subscription screens and interstitials at app open and at resume, using
 * counters kept in the private "appOpenFlow" preferences and a Config held in memory. The should
 * methods only read; the record and schedule methods move each stored threshold forward by the
 * matching config frequency after a display. Subscription displays also advance the clocks used by
 * the interstitial checks. A shared display counter caps all four checks.
 */
package com.torlerio.supersimpleshoppinglist.utils

import android.content.Context
import android.content.SharedPreferences

import com.torverel.ivorysdk.core.Ivory_Java

import org.json.JSONObject

object AppOpenFlowHelper {

    /**
     * Default in field order: app-open subscription 1, app-open interstitial 1, resume
     * subscription 2, resume interstitial 2, cap 10; it lives in memory, so each process starts on
     * it until updateConfig succeeds.
     */
    private var config: Config = Config(1, 1, 2, 2, 10)
    /**
     * Memory only, so the first shouldShowResumeSubscription call in every process returns false
     * whatever the stored counters say.
     */
    private var firstResumeSkipped = true

    /**
     * Raised only by recordAppOpenSubscription; it is the clock that the app-open interstitial
     * threshold is compared against.
     */
    private fun getAppOpenSubscriptionCount(context: Context): Long =
        getPrefs(context).getLong("appOpenSubscriptionCount", 0)

    private fun setAppOpenSubscriptionCount(context: Context, count: Long) {
        getPrefs(context).edit().putLong("appOpenSubscriptionCount", count).apply()
    }

    /**
     * Raised only by recordResumeSubscription; the clock for the resume interstitial threshold.
     */
    private fun getAppResumeSubscriptionCount(context: Context): Long =
        getPrefs(context).getLong("appResumeSubscriptionCount", 0)

    private fun setAppResumeSubscriptionCount(context: Context, count: Long) {
        getPrefs(context).edit().putLong("appResumeSubscriptionCount", count).apply()
    }

    /**
     * Raised only by recordAppResume; the clock for the resume subscription threshold.
     */
    private fun getAppResumeCount(context: Context): Long =
        getPrefs(context).getLong("appResumeCount", 0)

    private fun setAppResumeCount(context: Context, count: Long) {
        getPrefs(context).edit().putLong("appResumeCount", count).apply()
    }

    /**
     * Comes from Ivory metrics rather than these preferences; it is the clock for the app-open
     * subscription threshold and gates the first-launch interstitial check.
     */
    private fun getLaunchCount(): Long {
        return Ivory_Java.Instance.Metrics.GetValueLong(
            Ivory_Java.SystemMetrics.APPLICATION_LaunchCount
        )
    }

    /**
     * Thresholds default to 0, which every should method treats as nothing scheduled yet and
     * answers true once its earlier checks pass.
     */
    private fun getNextAppOpenInterstitial(context: Context): Long =
        getPrefs(context).getLong("nextAppOpenInterstitial", 0)

    private fun setNextAppOpenInterstitial(context: Context, nextSession: Long) {
        getPrefs(context).edit().putLong("nextAppOpenInterstitial", nextSession).apply()
    }

    private fun getNextAppOpenSubscription(context: Context): Long =
        getPrefs(context).getLong("nextAppOpenSubscription", 0)

    private fun setNextAppOpenSubscription(context: Context, nextSession: Long) {
        getPrefs(context).edit().putLong("nextAppOpenSubscription", nextSession).apply()
    }

    private fun getNextAppResumeInterstitial(context: Context): Long =
        getPrefs(context).getLong("nextAppResumeInterstitial", 0)

    private fun setNextAppResumeInterstitial(context: Context, nextSession: Long) {
        getPrefs(context).edit().putLong("nextAppResumeInterstitial", nextSession).apply()
    }

    private fun getNextAppResumeSubscription(context: Context): Long =
        getPrefs(context).getLong("nextAppResumeSubscription", 0)

    private fun setNextAppResumeSubscription(context: Context, nextResume: Long) {
        getPrefs(context).edit().putLong("nextAppResumeSubscription", nextResume).apply()
    }

    /**
     * Raised only by the two subscription record methods and never reset here.
     */
    private fun getDisplaysAfterOpenResumeCount(context: Context): Long =
        getPrefs(context).getLong("displaysAfterOpenResumeCount", 0)

    private fun setDisplaysAfterOpenResumeCount(context: Context, count: Long) {
        getPrefs(context).edit().putLong("displaysAfterOpenResumeCount", count).apply()
    }

    /**
     * With the default cap 10, this turns true after the tenth subscription display and then
     * blocks all four should checks; a cap of 0 blocks them from the start.
     */
    private fun isDisplayCapReached(context: Context): Boolean {
        return getDisplaysAfterOpenResumeCount(context) >= config.appDisplaysCap
    }

    private fun incrementDisplaysAfterOpenResumeCount(context: Context) {
        setDisplaysAfterOpenResumeCount(context, getDisplaysAfterOpenResumeCount(context) + 1)
    }

    fun shouldShowAppOpenInterstitial(context: Context): Boolean {
        if (isDisplayCapReached(context)) return false
        if (config.appOpenInterstitialAfterSubscriptionFrequency == 0) return false

        // The very first launch never gets an app-open interstitial.
        if (getLaunchCount() == 1L) return false

        val nextInterstitial = getNextAppOpenInterstitial(context)
        if (nextInterstitial == 0L) return true

        val subscriptionCount = getAppOpenSubscriptionCount(context)
        // Example: recordAppOpen with subscription count 2 and frequency 1 stores 3, so this turns
        // true after the next app-open subscription display raises the count to 3.
        return subscriptionCount >= nextInterstitial
    }

    /**
     * Same rule as the app-open interstitial, but with no first-launch exclusion and with its
     * threshold set by scheduleNextResumeInterstitial.
     */
    fun shouldShowResumeInterstitial(context: Context): Boolean {
        if (isDisplayCapReached(context)) return false
        if (config.appResumeInterstitialAfterSubscriptionFrequency == 0) return false

        val nextInterstitial = getNextAppResumeInterstitial(context)
        if (nextInterstitial == 0L) return true

        val subscriptionCount = getAppResumeSubscriptionCount(context)
        return subscriptionCount >= nextInterstitial
    }

    fun shouldShowAppOpenSubscription(context: Context): Boolean {
        if (isDisplayCapReached(context)) return false
        if (config.appOpenShowSubscriptionFrequency == 0) return false

        val nextSubscription = getNextAppOpenSubscription(context)
        if (nextSubscription == 0L) return true

        val launchCount = getLaunchCount()
        // Example: recordAppOpenSubscription at launch 5 with frequency 1 stores 6, so the screen
        // is eligible again from launch 6.
        return launchCount >= nextSubscription
    }

    fun shouldShowResumeSubscription(context: Context): Boolean {
        // Checked before the cap and the frequency, so the skip is used up even on a call that
        // would have returned false anyway.
        if (firstResumeSkipped) {
            firstResumeSkipped = false
            return false
        }
        if (isDisplayCapReached(context)) return false
        if (config.appResumeShowSubscriptionFrequency == 0) return false

        val nextSubscription = getNextAppResumeSubscription(context)
        if (nextSubscription == 0L) return true

        val resumeCount = getAppResumeCount(context)
        // Example: recordResumeSubscription at resume count 3 with frequency 2 stores 5; two
        // recordAppResume calls are then needed before this turns true.
        return resumeCount >= nextSubscription
    }

    /**
     * Set by recordResumeSubscription and cleared only when a caller passes false to
     * setResumeSubscriptionFlag.
     */
    fun isResumeSubscriptionFlagSet(context: Context): Boolean {
        return getPrefs(context).getBoolean("appResumeSubscriptionFlag", false)
    }

    fun updateConfig(jsonConfig: String) {
        // A null result from parseConfig returns early, so a bad payload keeps the previous
        // config.
        config = parseConfig(jsonConfig) ?: return
    }

    fun recordAppResume(context: Context) {
        setAppResumeCount(context, getAppResumeCount(context) + 1)
    }

    /**
     * Only schedules the next app-open interstitial and changes no counter. Example: subscription
     * count 2 plus frequency 1 stores 3.
     */
    fun recordAppOpen(context: Context) {
        val appOpenInterstitialAfterSubscriptionFrequency =
            config.appOpenInterstitialAfterSubscriptionFrequency
        setNextAppOpenInterstitial(
            context,
            getAppOpenSubscriptionCount(context) + appOpenInterstitialAfterSubscriptionFrequency
        )
    }

    /**
     * Example: resume subscription count 4 plus frequency 2 stores 6 as the next resume
     * interstitial threshold.
     */
    fun scheduleNextResumeInterstitial(context: Context) {
        val appResumeInterstitialAfterSubscriptionFrequency =
            config.appResumeInterstitialAfterSubscriptionFrequency
        setNextAppResumeInterstitial(
            context,
            getAppResumeSubscriptionCount(context) + appResumeInterstitialAfterSubscriptionFrequency
        )
    }

    /**
     * The threshold is taken from the launch count before the subscription count is raised, and
     * the display counter moves toward the cap.
     */
    fun recordAppOpenSubscription(context: Context) {
        val appOpenShowSubscriptionFrequency = config.appOpenShowSubscriptionFrequency
        setNextAppOpenSubscription(context, getLaunchCount() + appOpenShowSubscriptionFrequency)
        setAppOpenSubscriptionCount(context, getAppOpenSubscriptionCount(context) + 1)
        incrementDisplaysAfterOpenResumeCount(context)
    }

    /**
     * Sets the flag, schedules from the current resume count, then raises the resume subscription
     * count and the shared display counter.
     */
    fun recordResumeSubscription(context: Context) {
        setResumeSubscriptionFlag(context, true)
        val appResumeShowSubscriptionFrequency = config.appResumeShowSubscriptionFrequency
        setNextAppResumeSubscription(
            context,
            getAppResumeCount(context) + appResumeShowSubscriptionFrequency
        )
        setAppResumeSubscriptionCount(context, getAppResumeSubscriptionCount(context) + 1)
        incrementDisplaysAfterOpenResumeCount(context)
    }

    fun setResumeSubscriptionFlag(context: Context, flag: Boolean) {
        getPrefs(context).edit().putBoolean("appResumeSubscriptionFlag", flag).apply()
    }

    /**
     * Internal helpers
     */

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("appOpenFlow", Context.MODE_PRIVATE)

    /**
     * runCatching turns a malformed string, a missing key or a non-integer value into null; all
     * five keys are required.
     */
    private fun parseConfig(jsonConfig: String): Config? = runCatching {
        val json = JSONObject(jsonConfig)
        Config(
            json.getInt("app_open_show_subscription_frequency"),
            json.getInt("app_open_interstitial_after_subscription_frequency"),
            json.getInt("app_resume_show_subscription_frequency"),
            json.getInt("app_resume_interstitial_after_subscription_frequency"),
            json.getInt("app_displays_cap")
        )
    }.getOrNull()

    /**
     * Each frequency is a gap in launches, resumes or subscription displays, where 0 disables that
     * check, and appDisplaysCap limits total subscription displays.
     */
    data class Config(
        val appOpenShowSubscriptionFrequency: Int,
        val appOpenInterstitialAfterSubscriptionFrequency: Int,
        val appResumeShowSubscriptionFrequency: Int,
        val appResumeInterstitialAfterSubscriptionFrequency: Int,
        val appDisplaysCap: Int
    )
}
