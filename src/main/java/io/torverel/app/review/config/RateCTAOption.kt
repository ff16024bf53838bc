/*
 * Lists the labels the pre-prompt's rate button can use. Each pairs a config id with a string
 * resource, and only RATE_APP sets the flag to append the app name as a format argument.
 */
package io.torverel.app.review.config

import androidx.annotation.StringRes
import io.torverel.app.review.R

enum class RateCTAOption(
    val id: String,
    @StringRes val stringRes: Int,
    val shouldAppendAppNameAsParameter: Boolean = false
) {
    RATE("rate", R.string.rate_cta_rate),
    RATE_US("rate_us", R.string.rate_cta_rate_us),
    RATE_APP("rate_app", R.string.rate_cta_rate_app, true),
    LEAVE_A_RATING("leave_a_rating", R.string.rate_cta_leave_a_rating),
    WRITE_A_REVIEW("write_a_review", R.string.rate_cta_write_a_review),
    ;

    companion object {
        /**
         * Uses an exact, case-sensitive match on id and returns null for any unknown id.
         */
        fun fromId(id: String): RateCTAOption? {
            return values().firstOrNull { it.id == id }
        }
    }
}
