/*
 * Pairs the review config for casual users with the one for power users.
 */
package io.torverel.app.review.config

data class FullConfig(val casualUserConfig: ReviewConfig, val powerUserConfig: ReviewConfig)
