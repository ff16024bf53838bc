/*
 * Keeps two settings in the private "VeldaRixUtils" preferences: the chosen VeldaRix environment,
 * PROD by default, and a flag that disables Ivory ads, false by default.
 */
package com.torlerio.supersimpleshoppinglist.utils

import android.content.Context
import android.content.SharedPreferences

import com.veldarix.android.sdk.VeldaRix

object VeldaRixUtils {

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("VeldaRixUtils", Context.MODE_PRIVATE)

    //  Env
    // =========================================

    @JvmStatic
    fun getEnv(context: Context): VeldaRix.Env {
        val envName = getPrefs(context).getString("veldaRixEnv", "PROD")
        // The stored name goes through Env.valueOf, so a name matching no Env constant throws
        // IllegalArgumentException, while a null falls back to PROD.
        return VeldaRix.Env.valueOf(
            envName ?: "PROD"
        )
    }

    @JvmStatic
    fun setEnv(context: Context, env: VeldaRix.Env) {
        val prefs = getPrefs(context)
        with(prefs.edit()) {
            putString("veldaRixEnv", env.name)
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so getEnv sees the new value right away.
            apply()
        }
    }

    //  Ivory Ads
    // =========================================

    @JvmStatic
    fun isIvoryAdsDisabled(context: Context): Boolean =
        getPrefs(context).getBoolean("disableIvoryAds", false)

    @JvmStatic
    fun setIvoryAdsDisabled(context: Context, disabled: Boolean) {
        val prefs = getPrefs(context)
        with(prefs.edit()) {
            // Stored under its own key, separate from the environment choice, and read back by
            // isIvoryAdsDisabled.
            putBoolean("disableIvoryAds", disabled)
            apply()
        }
    }
}
