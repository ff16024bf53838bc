/*
 * Maps each review-flow moment to a fixed event name and forwards it to the injected provider. No
 * parameters are ever sent. Only the star event builds its name from an argument.
 */
package io.torverel.app.review.analytics

class AnalyticsWrapper(private val analyticsProvider: AnalyticsProvider) {

    fun trackInAppReviewTriggered() {
        analyticsProvider.trackEvent("in_app_review_triggered")
    }

    fun trackPrePromptDisplayed() {
        analyticsProvider.trackEvent("pre_prompt_displayed")
    }

    /**
     * The star count is placed inside the event name, so 4 becomes "pre_prompt_4_star_tapped". The
     * value is not range-checked.
     */
    fun trackPrePromptStarTapped(stars: Int) {
        analyticsProvider.trackEvent("pre_prompt_${stars}_star_tapped")
    }

    fun trackPrePromptRateClicked() {
        analyticsProvider.trackEvent("pre_prompt_rate_clicked")
    }

    fun trackPrePromptNotNowClicked() {
        analyticsProvider.trackEvent("pre_prompt_not_now_clicked")
    }

    fun trackPrePromptClose() {
        analyticsProvider.trackEvent("pre_prompt_close")
    }
}
