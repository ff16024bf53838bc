/*
 * Stores the do-not-show-again choice per UI type and a single email-submitted flag, both in one
 * private SharedPreferences file.
 */
package io.torverel.email.collection.util

import android.content.Context
import android.content.SharedPreferences
import io.torverel.email.collection.model.MM_EmailCollectionUiType

internal object Prefs {
    private const val PREFS_NAME = "io.torverel.email.collection.prefs"
    private const val KEY_DO_NOT_SHOW_AGAIN = "io.torverel.email.collection.KEY_DO_NOT_SHOW_AGAIN"
    private const val KEY_EMAIL_SUBMITTED = "io.torverel.email.collection.KEY_EMAIL_SUBMITTED"

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, 0)

    /**
     * Appends the type's typeName, so each UI type has its own do-not-show-again entry.
     */
    private fun doNotShowAgainKey(uiType: MM_EmailCollectionUiType) =
        "${KEY_DO_NOT_SHOW_AGAIN}_${uiType.typeName}"

    fun setDoNotShowAgain(context: Context, uiType: MM_EmailCollectionUiType, doNotShowAgain: Boolean) {
        // apply() writes to disk in the background; a read right after still sees the new value in
        // memory.
        getPrefs(context).edit().putBoolean(doNotShowAgainKey(uiType), doNotShowAgain).apply()
    }

    fun isDoNotShowAgain(context: Context, uiType: MM_EmailCollectionUiType): Boolean =
        getPrefs(context).getBoolean(doNotShowAgainKey(uiType), false)

    /**
     * This flag is shared by all UI types.
     */
    fun setEmailSubmitted(context: Context, emailSubmitted: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_EMAIL_SUBMITTED, emailSubmitted).apply()
    }

    fun isEmailSubmitted(context: Context): Boolean =
        getPrefs(context).getBoolean(KEY_EMAIL_SUBMITTED, false)
}
