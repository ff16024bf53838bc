/*
 * Wraps a yyyy-MM-dd string and converts it to epoch milliseconds.
 */
package com.torverel.trumpet.model

import java.text.DateFormat
import java.text.SimpleDateFormat

@JvmInline
value class Date(
    val value: String
) {
    fun getDateLong(): Long {
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd")
        return try {
            // Parsed in the default time zone; any parse failure returns 0L instead of throwing.
            dateFormat.parse(value)?.time ?: 0L
        } catch (t: Throwable) {
            t.printStackTrace()
            0L
        }
    }
}
