/*
 * Turns a JSON string into a FullConfig that holds one ReviewConfig for casual users and one for
 * power users. parseFullConfig parses the root, takes the two required sub-objects and passes each
 * to parseReviewConfig with its own defaults. Because of that, the tiers differ when optional keys
 * are absent. Failures inside each step are rethrown as IllegalArgumentException carrying the
 * offending JSON text.
 */
package io.torverel.app.review.config

import org.json.JSONObject

object ConfigJsonParser {
    fun parseFullConfig(json: String): FullConfig {
        val fullConfig = try {
            JSONObject(json)
        } catch (e: Throwable) {
            throw IllegalArgumentException("Invalid JSON? $json", e)
        }

        // getJSONObject sits outside the try blocks, so a missing or non-object casual_user_config
        // escapes as a JSONException rather than an IllegalArgumentException.
        val casualConfigJson = fullConfig.getJSONObject("casual_user_config")
        val casualConfig = try {
            // Casual defaults are a threshold of 2 core actions, pre-prompt on, in-app review
            // library off, a 30-day reprompt and no reprompt after rating.
            parseReviewConfig(
                configJson = casualConfigJson,
                defaultCoreActionsCounter = 2,
                defaultShowPrePrompt = true,
                defaultUseInAppReviews = false,
                defaultRepromptIntervalDays = 30,
                defaultRepromptIfUserRated = false,
            )
        } catch (e: Throwable) {
            throw IllegalArgumentException("Invalid JSON? $casualConfigJson", e)
        }

        val powerConfigJson = fullConfig.getJSONObject("power_user_config")
        val powerConfig = try {
            // Power defaults differ only in the threshold of 25, pre-prompt off and in-app review
            // library on.
            parseReviewConfig(
                configJson = powerConfigJson,
                defaultCoreActionsCounter = 25,
                defaultShowPrePrompt = false,
                defaultUseInAppReviews = true,
                defaultRepromptIntervalDays = 30,
                defaultRepromptIfUserRated = false,
            )
        } catch (e: Throwable) {
            throw IllegalArgumentException("Invalid JSON? $powerConfigJson", e)
        }

        return FullConfig(
            casualUserConfig = casualConfig,
            powerUserConfig = powerConfig,
        )
    }

    private fun parseReviewConfig(
        configJson: JSONObject,
        defaultCoreActionsCounter: Int,
        defaultShowPrePrompt: Boolean,
        defaultUseInAppReviews: Boolean,
        defaultRepromptIntervalDays: Int,
        defaultRepromptIfUserRated: Boolean,
    ): ReviewConfig {
        // core_action_triggers has no default, so a missing array throws. An empty array yields an
        // empty list.
        val coreActionTriggers = buildList {
            val array = configJson.getJSONArray("core_action_triggers")
            for (i in 0 until array.length()) {
                val triggerId = array.getString(i)
                add(triggerId)
            }
        }

        // The has-check only covers absence. A key that is present with a value of the wrong type
        // still throws from getInt.
        val coreActionCounter = if (configJson.has("core_actions_counter")) {
            configJson.getInt("core_actions_counter")
        } else {
            defaultCoreActionsCounter
        }

        val showPrePrompt = if (configJson.has("show_pre_prompt")) {
            configJson.getBoolean("show_pre_prompt")
        } else {
            defaultShowPrePrompt
        }

        val useInAppRatingLibrary = if (configJson.has("use_in_app_reviews_library")) {
            configJson.getBoolean("use_in_app_reviews_library")
        } else {
            defaultUseInAppReviews
        }

        val prePromptStyle: String
        val prePromptSessionsCoolDown: Int
        val prePromptCoreActionsCoolDown: Int
        val prePromptShowCap: Int
        val rateCTA: RateCTAOption

        // The five pre-prompt keys are required only when showPrePrompt is true. When it is false
        // they may be absent, and the fixed placeholders below are used instead.
        if (showPrePrompt) {
            prePromptSessionsCoolDown = configJson.getInt("pre_prompt_sessions_cooldown")
            prePromptCoreActionsCoolDown = configJson.getInt("pre_prompt_core_actions_cooldown")
            prePromptShowCap = configJson.getInt("pre_prompt_show_cap")
            // A present but unrecognised CTA id falls back to RATE, while a missing
            // pre_prompt_rate_cta key still throws.
            rateCTA = RateCTAOption.fromId(configJson.getString("pre_prompt_rate_cta"))
                ?: RateCTAOption.RATE
            prePromptStyle = configJson.getString("pre_prompt_style")
        } else {
            prePromptSessionsCoolDown = 0
            prePromptCoreActionsCoolDown = 0
            prePromptShowCap = 0
            rateCTA = RateCTAOption.RATE
            prePromptStyle = "1"
        }

        val repromptIntervalDays = if (configJson.has("reprompt_interval_days")) {
            configJson.getInt("reprompt_interval_days")
        } else {
            defaultRepromptIntervalDays
        }

        val repromptIfUserRated = if (configJson.has("reprompt_if_user_rated")) {
            configJson.getBoolean("reprompt_if_user_rated")
        } else {
            defaultRepromptIfUserRated
        }

        return ReviewConfig(
            coreActionTriggers = coreActionTriggers,
            coreActionsCounter = coreActionCounter,
            showPrePrompt = showPrePrompt,
            useInAppRatingLibrary = useInAppRatingLibrary,
            prePromptStyle = prePromptStyle,
            prePromptSessionsCoolDown = prePromptSessionsCoolDown,
            prePromptCoreActionsCoolDown = prePromptCoreActionsCoolDown,
            prePromptShowCap = prePromptShowCap,
            prePromptRateCta = rateCTA,
            repromptIntervalDays = repromptIntervalDays,
            repromptIfUserRated = repromptIfUserRated,
        )
    }
}
