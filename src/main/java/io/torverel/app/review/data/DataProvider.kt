/*
 * Keeps the review flow's counters and markers in a private SharedPreferences file named "data".
 * These are the core action count, the current and crash session numbers, the pre-prompt display
 * history, the last review request time and whether rate was tapped. Each getter reads with a zero
 * or false default, and each setter writes through the androidx edit extension, which applies the
 * change. Session checks compare the stored current session with other stored sessions, so
 * setCurrentSession must be kept current for them to mean anything.
 */
package io.torverel.app.review.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

internal object DataProvider {
    /**
     * The preferences are fetched anew on every call, and all members share this one file, so keys
     * must stay distinct.
     */
    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("data", Context.MODE_PRIVATE)

    /**
     * Reads the current count, 0 if never stored, and writes it back plus one, so 4 becomes 5.
     */
    fun incrementCoreActionsCount(context: Context) {
        val newValue = getCoreActionsCount(context) + 1

        getPrefs(context)
            .edit {
                putLong("coreActionsCount", newValue)
            }
    }

    fun getCoreActionsCount(context: Context): Long {
        return getPrefs(context)
            .getLong("coreActionsCount", 0)
    }

    fun getCurrentSession(context: Context): Long {
        return getPrefs(context)
            .getLong("currentSession", 0)
    }

    fun setCurrentSession(
        context: Context,
        session: Long,
    ) {
        getPrefs(context)
            .edit {
                putLong("currentSession", session)
            }
    }

    fun getLastSessionWithCrash(context: Context): Long {
        return getPrefs(context)
            .getLong("lastSessionWithCrash", 0)
    }

    fun setLastSessionWithCrash(
        context: Context,
        session: Long,
    ) {
        getPrefs(context).edit {
            putLong("lastSessionWithCrash", session)
        }
    }

    /**
     * With nothing stored, both sides default to 0, so this returns true. For example, current 7
     * and crash 6 give 1, which is true, while crash 5 gives 2, which is false.
     */
    fun isCrashInPreviousSession(context: Context): Boolean {
        // True when the current or the previous session recorded a crash.
        return getCurrentSession(context) - getLastSessionWithCrash(context) <= 1
    }

    fun getLastSessionPrePromptWasDisplayed(context: Context): Long {
        return getPrefs(context)
            .getLong("lastSessionPrePromptWasDisplayed", 0)
    }

    /**
     * Returns the millisecond value the caller last stored, or 0 if none was ever written.
     */
    fun getLastReviewRequestDate(context: Context): Long {
        return getPrefs(context)
            .getLong("lastReviewRequestDate", 0)
    }

    fun setLastReviewRequestDate(context: Context, currentTimeMillis: Long) {
        getPrefs(context)
            .edit {
                putLong("lastReviewRequestDate", currentTimeMillis)
            }
    }

    fun hasUserTappedRate(context: Context): Boolean {
        return getPrefs(context)
            .getBoolean("hasTappedRate", false)
    }

    fun setHasTappedRate(context: Context) {
        getPrefs(context).edit {
            putBoolean("hasTappedRate", true)
        }
    }

    /**
     * Also true before any session or display has been stored, since both values default to 0.
     */
    fun isPrePromptDisplayedThisSession(context: Context): Boolean {
        return getCurrentSession(context) == getLastSessionPrePromptWasDisplayed(context)
    }

    /**
     * Writes three separate edits. The current session becomes the display session, the core
     * action count is saved as a snapshot, and the show count rises by one, so 2 becomes 3.
     */
    fun recordPrePromptDisplayed(
        context: Context,
    ) {
        val currentSession = getCurrentSession(context)
        getPrefs(context).edit {
            putLong("lastSessionPrePromptWasDisplayed", currentSession)
        }

        getPrefs(context).edit {
            putLong(
                "coreActionCountWhenPrePromptWasTriggered",
                getCoreActionsCount(context),
            )
        }

        val currentCount = getPrePromptShowCount(context)
        getPrefs(context).edit {
            putInt("prePromptShowCount", currentCount + 1)
        }
    }

    fun getPrePromptShowCount(context: Context): Int {
        return getPrefs(context)
            .getInt("prePromptShowCount", 0)
    }

    fun getCoreActionCountWhenPrePromptWasTriggered(context: Context): Long {
        return getPrefs(context)
            .getLong("coreActionCountWhenPrePromptWasTriggered", 0)
    }
}
