package io.torverel.commons.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.net.toUri

object MM_StoreHelper {

    /**
     * Opens the app's page in the Play Store app, or in a browser when no store app handles it.
     */
    @JvmStatic
    fun launchAppStorePage(context: Context, packageName: String) {
        val intent = Intent(Intent.ACTION_VIEW, "market://details?id=$packageName".toUri())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(intent.setData("https://play.google.com/store/apps/details?id=$packageName".toUri()))
        }
    }
}
