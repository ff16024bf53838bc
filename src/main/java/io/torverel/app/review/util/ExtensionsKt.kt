/*
 * Converts a whole number of days to milliseconds, 1 giving 86,400,000.
 */
@file:JvmName("ExtensionsKt")

package io.torverel.app.review.util

internal fun Int.daysToMillis(): Long {
    return this * 86400 * 1000L
}
