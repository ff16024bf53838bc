/*
 * Opens SubscriptionActivity from any Context. It goes through an ActivityResultLauncher when one
 * is given, and falls back to startActivity if there is no launcher or launching throws.
 */
package com.torlerio.supersimpleshoppinglist.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

object UpgradeHelper {

    @JvmStatic
    fun startSubscription(context: Context) {
        launchSubscription(context = context)
    }

    @JvmStatic
    fun launchSubscription(context: Context, launcher: ActivityResultLauncher<Intent>? = null) {
        val intent = Intent(context, SubscriptionActivity::class.java)
        // A Context that is not an Activity has no task to start into, so NEW_TASK is added; an
        // Activity context keeps the default task.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (launcher != null) {
            try {
                launcher.launch(intent)
            } catch (e: Throwable) {
                e.printStackTrace()
                context.startActivity(intent)
            }
        } else {
            context.startActivity(intent)
        }
    }
}
