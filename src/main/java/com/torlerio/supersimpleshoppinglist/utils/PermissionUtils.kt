/*
 * Asks for the notification permission on Android 13 and later, at most once every five launches,
 * and logs analytics events for the prompt and for its outcome. Request code 1003 links
 * requestNotificationPermission to onRequestPermissionsResult. Below Android 13 the permission
 * counts as granted, so no request is made.
 */
package com.torlerio.supersimpleshoppinglist.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.torverel.ivorysdk.core.Ivory_Java

@Suppress("SameParameterValue")
object PermissionUtils {

    fun requestPermissionIfNeeded(activity: Activity) {
        if (!hasNotificationPermission(activity)) {
            val launch =
                Ivory_Java.Instance.Metrics.GetValueLong(Ivory_Java.SystemMetrics.APPLICATION_LaunchCount)
            val lastRequestSession = getLastRequestSession(activity)
            // Example: a request at launch 3 is stored, so the next one comes at launch 8. Launch
            // 1 always asks, and -1 means no request has been stored.
            if (launch == 1L || lastRequestSession == -1L || launch >= lastRequestSession + 5) {
                requestNotificationPermission(activity)
                // Stored whatever the user answers, so a denial still waits five launches.
                setLastRequestSession(activity, launch)
            }
        }
    }

    fun hasNotificationPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val status = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            )
            status == PackageManager.PERMISSION_GRANTED
        } else true
    }

    fun onRequestPermissionsResult(context: Context, requestCode: Int) {
        // Results with other request codes are ignored.
        if (requestCode == 1003) {
            if (hasNotificationPermission(context)) {
                Analytics.logPushPromptAllow()
            } else {
                Analytics.logPushPromptNotEnabled()
            }
        }
    }

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("permissions", Context.MODE_PRIVATE)

    private fun getLastRequestSession(context: Context): Long {
        return getPrefs(context).getLong("lastRequestSession", -1)
    }

    private fun setLastRequestSession(context: Context, session: Long) {
        getPrefs(context).edit().putLong("lastRequestSession", session).apply()
    }

    fun requestNotificationPermission(activity: Activity) {
        // push_prompt is logged only when Android reports that no rationale is needed; the request
        // itself is made in both cases.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            )
        ) {
            Analytics.logPushPrompt()
        }
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            1003
        )
    }
}
