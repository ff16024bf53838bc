package com.torverel.trumpet.deeplinks

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.torverel.trumpet.ui.expanded.TrumpetExpandedScreenActivity
import com.torverel.trumpet.ui.newsfeed.TrumpetNewsfeedActivity

object MM_TrumpetDeeplinksHelper {

    private fun addNewTaskFlag(intent: Intent, context: Context): Intent {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return intent
    }

    @JvmStatic
    fun buildDeeplinkIntent(context: Context, deeplink: String): Intent? {
        val uri = Uri.parse(deeplink) ?: return null
        if (!uri.scheme.equals("trumpet")) {
            return null
        } else if (uri.host.equals("newsfeed")) {
            val intent = Intent(context, TrumpetNewsfeedActivity::class.java)
            return addNewTaskFlag(intent, context)
        } else if (uri.host.equals("expanded")) {
            val intent = Intent(context, TrumpetExpandedScreenActivity::class.java).setData(uri)
            return addNewTaskFlag(intent, context)
        }
        return null
    }

    @JvmStatic
    fun handleDeeplink(context: Context, intent: Intent?): Boolean {
        // Handle trumpet deeplink
        val deeplink = intent?.getStringExtra("deeplink")

        if (deeplink.isNullOrBlank()) {
            return false
        }

        val promo = buildDeeplinkIntent(context, deeplink)
        if (promo != null) {
            // Removed before launching so the same intent is not handled twice, even if
            // startActivity then fails.
            intent?.removeExtra("deeplink")
            try {
                context.startActivity(promo)
                return true
            } catch (e: Exception) {
                return false
            }
        } else {
            return false
        }
    }

}
