package com.torverel.trumpet.data

import android.content.Context
import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.util.Prefs

internal object PromoUpdatesHelper {

    fun checkForNewContent(context: Context, promos: List<Promo>) {
        val oldContentIds = Prefs.getContentIds(context)
        val newContentIds = promos.map { it.id }

        // An empty promo list never counts as new content. It still replaces the saved ids, so
        // every id in the next non-empty list counts as new.
        val hasNewContent = newContentIds.isNotEmpty()
                && newContentIds.any { !oldContentIds.contains(it) }

        // if we see that new content is found and this flag is false, set it to true
        if (!Prefs.getHasNewContent(context)) {
            Prefs.setHasNewContent(context, hasNewContent)
        }

        // if we see that new content is found and this flag is false, set it to true
        if (!Prefs.getShowNotificationsBadge(context)) {
            Prefs.setShowNotificationsBadge(context, hasNewContent)

            // if a notification badge has just appeared, raise an event
            if (hasNewContent) {
                // Fires only when the badge turns on, not on every check that finds new content.
                MM_Trumpet.getOrCreate(context).emitEvent { it.onPromoUpdatesFound() }
            }
        }

        // always save the current ids
        Prefs.setContentIds(context, newContentIds)
    }

    fun hasPendingNewContent(context: Context): Boolean {
        return Prefs.getHasNewContent(context) || Prefs.getForceShowNotificationBadge(context)
    }

    fun clearNewContentFlag(context: Context) {
        Prefs.setHasNewContent(context, false)
    }

    fun clearPromoUpdateFlag(context: Context) {
        Prefs.setShowNotificationsBadge(context, false)
    }

    fun hasPendingPromoUpdates(context: Context): Boolean {
        return Prefs.getShowNotificationsBadge(context) || Prefs.getForceShowNotificationBadge(context)
    }
}
