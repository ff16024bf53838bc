/*
 * Keeps carousel, badge, new-content, inbox-version, content-id and enforced-environment settings
 * in one private SharedPreferences file, with each key prefixed by the package name. The setters
 * here write with apply(), so the new value is visible to the next getter at once while the disk
 * write finishes in the background. Getters fall back to false, 0, an empty list or null when a
 * key was never written, so a fresh install reads as an expanded carousel with no badges.
 */
package com.torverel.trumpet.util

import android.content.Context
import android.content.SharedPreferences
import com.torverel.trumpet.model.Environment

/**
 * This class is for quick storage of app settings in shared preferences.
 */
internal object Prefs {
    private const val PREFS_NAME: String = "com.torverel.trumpet.prefs"

    private const val KEY_INBOX_VERSION: String = "com.torverel.trumpet.KEY_INBOX_VERSION"

    private const val KEY_HAS_NEW_CONTENT: String = "com.torverel.trumpet.KEY_HAS_NEW_CONTENT"
    private const val KEY_SHOW_NOTIFICATIONS_BADGE: String = "com.torverel.trumpet.KEY_SHOW_NOTIFICATIONS_BADGE"
    private const val KEY_FORCE_SHOW_NOTIFICATION_BADGE: String = "com.torverel.trumpet.KEY_FORCE_SHOW_NOTIFICATION_BADGE"

    private const val KEY_CAROUSEL_IS_COLLAPSED: String = "com.torverel.trumpet.KEY_CAROUSEL_IS_COLLAPSED"
    private const val KEY_CAROUSEL_LAST_VISIBLE_POSITION: String =
        "com.torverel.trumpet.KEY_CAROUSEL_LAST_VISIBLE_POSITION"

    private const val KEY_CONTENT_IDS_LIST: String = "com.torverel.trumpet.KEY_CONTENT_IDS_LIST"

    private const val KEY_ENFORCE_ENVIRONMENT: String = "com.torverel.trumpet.KEY_ENFORCE_ENVIRONMENT"

    /**
     * The file is looked up by name on each call, and Android caches the instance, so every method
     * here works on the same shared state.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }


    /**
     * Returns 0, the first position, until a position has been saved.
     */
    fun getCarouselLastVisiblePosition(context: Context): Int {
        return getPreferences(context)
            .getInt(KEY_CAROUSEL_LAST_VISIBLE_POSITION, 0)
    }

    fun setCarouselLastVisiblePosition(context: Context, position: Int) {
        getPreferences(context).edit()
            .putInt(KEY_CAROUSEL_LAST_VISIBLE_POSITION, position).apply()
    }

    fun setCarouselCollapsed(context: Context, isCollapsed: Boolean) {
        getPreferences(context).edit()
            .putBoolean(KEY_CAROUSEL_IS_COLLAPSED, isCollapsed).apply()
    }

    fun getCarouselIsCollapsed(context: Context): Boolean {
        return getPreferences(context).getBoolean(KEY_CAROUSEL_IS_COLLAPSED, false)
    }

    fun getHasNewContent(context: Context): Boolean {
        return getPreferences(context).getBoolean(KEY_HAS_NEW_CONTENT, false)
    }

    fun setHasNewContent(context: Context, hasNewContent: Boolean) {
        getPreferences(context).edit()
            .putBoolean(KEY_HAS_NEW_CONTENT, hasNewContent).apply()
    }

    /**
     * This flag is stored under a key separate from the show-badge flag, so the two can be set
     * independently.
     */
    fun getForceShowNotificationBadge(context: Context): Boolean {
        return getPreferences(context).getBoolean(KEY_FORCE_SHOW_NOTIFICATION_BADGE, false)
    }

    fun setForceShowNotificationBadge(context: Context, forceShow: Boolean) {
        getPreferences(context).edit()
            .putBoolean(KEY_FORCE_SHOW_NOTIFICATION_BADGE, forceShow).apply()
    }

    fun getShowNotificationsBadge(context: Context): Boolean {
        return getPreferences(context).getBoolean(KEY_SHOW_NOTIFICATIONS_BADGE, false)
    }

    fun setShowNotificationsBadge(context: Context, showBadge: Boolean) {
        getPreferences(context).edit()
            .putBoolean(KEY_SHOW_NOTIFICATIONS_BADGE, showBadge).apply()
    }

    fun setInboxVersion(context: Context, version: Int) {
        getPreferences(context).edit().putInt(KEY_INBOX_VERSION, version).apply()
    }

    /**
     * Converting to a HashSet drops duplicates and order, so ["a", "b", "a"] is stored as two ids
     * and may read back as ["b", "a"].
     */
    fun setContentIds(context: Context, contentIds: List<String?>) {
        getPreferences(context).edit().putStringSet(
            KEY_CONTENT_IDS_LIST,
            HashSet<String?>(contentIds)
        ).apply()
    }

    /**
     * The set from SharedPreferences must not be modified, so it is copied into a new list that
     * callers may edit; the elvis covers the platform type's possible null.
     */
    fun getContentIds(context: Context): MutableList<String?> {
        val contentIds = getPreferences(context).getStringSet(KEY_CONTENT_IDS_LIST, emptySet<String?>())
        return contentIds?.toMutableList() ?: mutableListOf()
    }

    /**
     * Passing null stores a null string, which SharedPreferences treats as removing the key, so
     * the getter then returns null.
     */
    fun setEnforcedEnvironment(context: Context, env: Environment?) {
        getPreferences(context).edit().putString(KEY_ENFORCE_ENVIRONMENT, env?.value).apply()
    }

    fun getEnforcedEnvironment(context: Context): Environment? {
        val value = getPreferences(context).getString(KEY_ENFORCE_ENVIRONMENT, null)
        // When the key is absent, getByValue is never called and the result is null.
        return value?.let { Environment.getByValue(it) }
    }
}
