/*
 * Stores one on/off switch for log capture in a private SharedPreferences file named "logs". The
 * flag reads false until setEnabled is first called, and writes are applied asynchronously.
 */
package io.torverel.commons.android.logs

import android.content.Context
import android.content.SharedPreferences

object LogPreferences {

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("logs", Context.MODE_PRIVATE)
    }

    fun isEnabled(context: Context): Boolean {
        return getPreferences(context).getBoolean("enabled", false)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        getPreferences(context).edit()
            .putBoolean("enabled", enabled)
            .apply()
    }
}
