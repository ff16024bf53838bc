/*
 * Turns push message data into a local notification and later opens the deeplink it carried.
 * parseNotificationData reads a nested "info" JSON string into title, body, click action and
 * deeplink. postNotification, or showNotification with id 1, checks permission on API 33 and
 * above, makes sure the general channel exists, stores click action and deeplink as extras on the
 * click intent and posts the notification. When that intent reaches an activity, tryOpenDeeplink
 * reads the deeplink extra back, builds a view intent through buildDeeplinkIntent, which refuses
 * blocked schemes, and starts it; both halves rely on the same extra keys.
 */
package io.torverel.commons.android

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

object MM_IvoryNotificationsHelper {

    /**
     * A deeplink whose scheme equals an entry here exactly is refused by buildDeeplinkIntent.
     */
    private val blockedSchemes = listOf("trumpet")

    /**
     * Every field is nullable because each is read on its own and a missing one becomes null
     * instead of failing the whole parse.
     */
    data class MM_IvoryNotificationData(
        val title: String?,
        val body: String?,
        val clickAction: String?,
        val deeplink: String?,
    )

    /**
     * Returns [MM_IvoryNotificationData] parsed from the "info" JSON string inside [messageDataJson],
     * or null if it cannot be parsed.
     *
     * @param messageDataJson JSON string with an "info" field
     */
    @JvmStatic
    fun parseNotificationData(messageDataJson: String?): MM_IvoryNotificationData? {
        if (messageDataJson.isNullOrBlank()) return null
        return try {
            // The "info" value is parsed again as JSON and must hold a "notification" object; a
            // missing "info", unparsable info text or a missing "notification" throws and reaches
            // the outer catch. For example {"info":"{\"notification\":{\"title\":\"Hi\"}}"} gives
            // title Hi and null for the other fields.
            JSONObject(messageDataJson)
                .getString("info")
                .let { infoJsonString ->
                    JSONObject(infoJsonString).let { infoJson ->
                        infoJson.getJSONObject("notification")
                            .let { notificationJson ->
                                MM_IvoryNotificationData(
                                    title = try {
                                        // getString turns non-string values such as numbers into
                                        // text; only a missing key gives null here.
                                        notificationJson.getString("title")
                                    } catch (e: Exception) {
                                        null
                                    },
                                    body = try {
                                        notificationJson.getString("body")
                                    } catch (e: Exception) {
                                        null
                                    },
                                    clickAction = try {
                                        notificationJson.getString("click_action")
                                    } catch (e: Exception) {
                                        null
                                    },
                                    deeplink = (try {
                                        infoJson.getJSONObject("data")
                                    } catch (e: Exception) {
                                        null
                                    })?.let { dataJson ->
                                        try {
                                            dataJson.getString("deeplink")
                                        } catch (e: Exception) {
                                            null
                                        }
                                    },
                                )
                            }
                    }
                }
        } catch (e: Exception) {
            // Every parse failure collapses to null, so callers only need a null check.
            null
        }
    }

    /**
     * Shows simple notification with general channel using given [MM_IvoryNotificationData] data
     * and other provided data.
     */
    @JvmStatic
    fun showNotification(
        context: Context,
        notificationData: MM_IvoryNotificationData,
        notificationSmallIconRes: Int,
        notificationColor: Int,
        notificationClickIntent: Intent,
    ) {
        // The id is always 1, so each call replaces the notification posted by the one before.
        postNotification(
            context = context,
            notificationData = notificationData,
            notificationSmallIconRes = notificationSmallIconRes,
            notificationColor = notificationColor,
            notificationClickIntent = notificationClickIntent,
            notificationId = 1,
        )
    }

    @JvmStatic
    fun postNotification(
        context: Context,
        notificationData: MM_IvoryNotificationData,
        notificationSmallIconRes: Int,
        notificationColor: Int,
        notificationClickIntent: Intent,
        notificationId: Int = 1,
    ) {
        // On API 33 and above the method returns silently without the POST_NOTIFICATIONS
        // permission or with notifications switched off; below that neither check runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // cannot show notifications without permission
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) return
            // also cannot do this if notifications are disabled in app settings
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        }

        // Runs on every post so the channel exists before notify; creating a channel with an
        // existing id keeps the settings the user changed.
        createNotificationChannel(
            context,
        )

        // The caller's Intent is modified in place, gaining the flag and extras.
        notificationClickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Blank values are not stored, so for a blank deeplink tryOpenDeeplink later finds nothing
        // and returns false.
        if (!notificationData.clickAction.isNullOrBlank()) {
            notificationClickIntent.putExtra(CLICK_ACTION, notificationData.clickAction)
        }
        if (!notificationData.deeplink.isNullOrBlank()) {
            notificationClickIntent.putExtra(DEEPLINK, notificationData.deeplink)
        }

        // Immutable on API 31 and above through the helper. The request code is the notification
        // id, and FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            notificationClickIntent,
            MM_PendingIntentHelper.getPendingIntentFlags(0, false) or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Same id that createNotificationChannel registers, built from the package name.
        val notificationChannelId = getChannelId(context)
        val notificationBuilder = NotificationCompat.Builder(context, notificationChannelId)
            .setContentTitle(notificationData.title)
            .setContentText(notificationData.body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setSmallIcon(notificationSmallIconRes)
            .setColor(notificationColor)
            .setAutoCancel(true)

        // Posting again with the same id replaces the notification already shown.
        NotificationManagerCompat.from(context)
            .notify(notificationId, notificationBuilder.build())
    }

    /**
     * For package com.example.app this gives "com.example.app.notification.channel.general".
     */
    private fun getChannelId(context: Context) = "${context.packageName}.$ID_NOTIFICATION_CHANNEL"

    private fun createNotificationChannel(
        context: Context,
    ) {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        val notificationChannel = NotificationChannel(
            getChannelId(context),
            "General",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Name and description are fixed English text shown in the system's notification settings.
        notificationChannel.description = "General notifications"
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * Returns a view intent for [deeplink], or null if it cannot be parsed or its scheme is blocked.
     */
    @JvmStatic
    fun buildDeeplinkIntent(
        context: Context,
        deeplink: String,
    ): Intent? {
        val deeplinkUri = Uri.parse(deeplink)
        if (deeplinkUri == null) return null
        if (deeplinkUri.scheme in blockedSchemes) return null
        val clickActionIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
        // Starting an activity from a non-Activity context needs a new task; from an Activity the
        // target joins that activity's task.
        if (context !is Activity) {
            clickActionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return clickActionIntent
    }

    /**
     * Starts activity with deeplink intent if there is deeplink in the given [intent] [Intent.extras].
     *
     * @return true if deeplink intent was parsed and opened, false otherwise.
     */
    @JvmStatic
    fun tryOpenDeeplink(
        context: Context,
        intent: Intent?,
    ): Boolean {
        // Reads the extra postNotification stored under the same key.
        val deeplink = intent?.getStringExtra(DEEPLINK)
        if (deeplink.isNullOrBlank()) return false

        val deepLinkIntent = buildDeeplinkIntent(
            context = context,
            deeplink = deeplink,
        )
        if (deepLinkIntent != null) {
            // The extra is removed before starting, so handling the same Intent again does not
            // reopen the link, even if the start below fails; a refused deeplink leaves the extra
            // in place.
            intent.removeExtra(DEEPLINK)
            return try {
                // If no app can handle the link, the exception is caught and false is returned.
                context.startActivity(deepLinkIntent)
                true
            } catch (e: Exception) {
                false
            }
        }
        return false
    }

    /**
     * Extra keys shared by postNotification, which writes them, and tryOpenDeeplink, which reads
     * the deeplink.
     */
    private const val CLICK_ACTION = "click_action"
    private const val DEEPLINK = "deeplink"

    /**
     * Appended to the package name to form the channel id.
     */
    private const val ID_NOTIFICATION_CHANNEL = "notification.channel.general"
}
