/*
 * Holds one user tier's review settings and picks which tier applies for a given core-action
 * count.
 */
package io.torverel.app.review.config

data class ReviewConfig(
    val coreActionTriggers: List<String>,
    val coreActionsCounter: Int,
    val showPrePrompt: Boolean,
    val useInAppRatingLibrary: Boolean,

    val prePromptStyle: String,
    val prePromptSessionsCoolDown: Int,
    val prePromptCoreActionsCoolDown: Int,
    val prePromptShowCap: Int,
    val prePromptRateCta: RateCTAOption,

    val repromptIntervalDays: Int,
    val repromptIfUserRated: Boolean,
)

/**
 * Checks the power threshold first, so it wins whenever both match. With the defaults 25 and 2, a
 * count of 30 gives power, 5 gives casual and 1 gives null.
 */
internal fun pickConfig(counter: Long, configs: FullConfig): ReviewConfig? {
    val powerUserThreshold = configs.powerUserConfig.coreActionsCounter
    val casualUserThreshold = configs.casualUserConfig.coreActionsCounter

    return when {
        counter >= powerUserThreshold -> configs.powerUserConfig
        counter >= casualUserThreshold -> configs.casualUserConfig
        else -> null
    }
}
