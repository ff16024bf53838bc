/*
 * Maps each email collection screen action to a fixed event name and forwards it to the held
 * AnalyticsProvider, never passing parameters, so the interface's params default of null applies.
 * Methods fall into onboarding, in-app session and subscreen groups. Submit methods pick among
 * name variants from their Boolean flags instead of sending those flags as parameters. The class
 * keeps no state beyond the provider, so calls can come in any order.
 */
package io.torverel.email.collection.analytics

/**
 * Wrapper for sending email collection analytics events.
 */
class AnalyticsWrapper constructor(private val analyticsProvider: AnalyticsProvider) {

    fun trackOnboardingAppear() {
        analyticsProvider.trackEvent("ec_onboarding_appear")
    }

    /**
     * Tracked when user hits skip button in the onboarding step
     */
    fun trackOnboardingSkip() {
        analyticsProvider.trackEvent("ec_onboarding_skip")
    }

    /**
     * Tracked when user hits submit button in the onboarding step.
     */
    fun trackOnboardingSubmit(isPersonalizationOptedIn: Boolean) {
        // The opt-in flag is encoded in the event name, choosing the _opt_in or _opt_out suffix.
        if (isPersonalizationOptedIn) {
            analyticsProvider.trackEvent("ec_onboarding_submit_opt_in")
        } else {
            analyticsProvider.trackEvent("ec_onboarding_submit_opt_out")
        }
    }

    /**
     * Tracked for an invalid submit attempt in the onboarding step.
     */
    fun trackOnboardingInvalid() {
        analyticsProvider.trackEvent("ec_onboarding_invalid")
    }

    /*********************** EC_IN_APP specific methods for analytics ************************/

    fun trackSessionSkip() {
        analyticsProvider.trackEvent("ec_session_skip")
    }

    fun trackSessionAppear() {
        analyticsProvider.trackEvent("ec_session_appear")
    }

    /**
     * Dontshowagain events exist only for the session and subscreen groups, not onboarding.
     */
    fun trackSessionDontShowAgain() {
        analyticsProvider.trackEvent("ec_session_dontshowagain")
    }

    /**
     * Same opt-in split as the onboarding submit, under the ec_session_ prefix.
     */
    fun trackSessionSubmit(isPersonalizationOptedIn: Boolean) {
        if (isPersonalizationOptedIn) {
            analyticsProvider.trackEvent("ec_session_submit_opt_in")
        } else {
            analyticsProvider.trackEvent("ec_session_submit_opt_out")
        }
    }

    /*********************** EC_PRE_DISCOUNT specific methods for analytics ************************/

    fun trackSubscreenAppear() {
        analyticsProvider.trackEvent("ec_subscreen_appear")
    }

    fun trackSubscreenSkip() {
        analyticsProvider.trackEvent("ec_subscreen_skip")
    }

    fun trackSubscreenDontShowAgain() {
        analyticsProvider.trackEvent("ec_subscreen_dontshowagain")
    }

    /**
     * Two flags choose one of four names; for example, inDiscountTier=false with opt-in sends
     * ec_subscreen_submit_in_standard_opt_in.
     */
    fun trackSubscreenSubmit(inDiscountTier: Boolean, isPersonalizationOptedIn: Boolean) {
        when {
            inDiscountTier -> when {
                isPersonalizationOptedIn -> analyticsProvider.trackEvent("ec_subscreen_submit_in_discount_opt_in")
                else -> analyticsProvider.trackEvent("ec_subscreen_submit_in_discount_opt_out")
            }
            else -> {
                when {
                    isPersonalizationOptedIn -> analyticsProvider.trackEvent("ec_subscreen_submit_in_standard_opt_in")
                    else -> analyticsProvider.trackEvent("ec_subscreen_submit_in_standard_opt_out")
                }
            }
        }
    }
}
