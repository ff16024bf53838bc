/*
 * Adds a mutability flag to PendingIntent flags on API 31 and above, FLAG_MUTABLE when asked and
 * FLAG_IMMUTABLE otherwise; older versions get the flags unchanged.
 */
package io.torverel.commons.android

import android.app.PendingIntent
import android.os.Build

object MM_PendingIntentHelper {

    @JvmStatic
    fun getPendingIntentFlags(flags: Int, isElementMutable: Boolean = false): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags or if (isElementMutable) {
                PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_IMMUTABLE
            }
        } else {
            flags
        }
    }
}
