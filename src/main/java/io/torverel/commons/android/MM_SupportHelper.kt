/*
 * Builds a support email and hands it to the system chooser. sendSupportEmailAsync runs
 * buildEmailIntent on a new single-thread executor. That method picks the recipient and subject,
 * and builds device and purchase metadata through buildMetadataText. It writes that metadata, with
 * the display size and extras, to a file, and can flush and attach the exported log file. It then
 * posts the chooser launch to the main looper. Local files are shared as FileProvider URIs under
 * MM_FileProvider's authority; getUriForFile throws if a file lies outside that provider's
 * configured paths.
 */
package io.torverel.commons.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import io.torverel.commons.android.logs.LogPreferences
import io.torverel.commons.android.logs.LogsHandler
import io.torverel.commons.android.logs.MM_LogsHelper
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.Executors

object MM_SupportHelper {

    /**
     * Purchase and subscription lists are sorted before joining. A null or empty list is reported
     * as "No".
     */
    data class MM_SupportMetadata(
        val appName: String,
        val inAppPurchases: List<String>?,
        val activeSubscriptions: List<String>?,
        val torveRelId: String?
    )

    /**
     * Bundle-based priority routing needs both flags to be true. Passing this object at all, even
     * with both flags false, adds its two lines to the metadata.
     */
    data class MM_SupportAppBundlesMetadata(
        var isLoggedIn: Boolean = false,
        var hasActiveSubscription: Boolean = false
    )

    /**
     * Keeps every optional setting at its default: no priority routing, the default opening line,
     * and crash logs attached when logging is enabled.
     */
    @JvmStatic
    fun sendSupportEmail(
        context: Context,
        email: String,
        metadata: MM_SupportMetadata,
    ) = sendSupportEmailAsync(context, email, metadata)

    @JvmStatic
    fun sendSupportEmailAsync(
        context: Context,
        email: String,
        metadata: MM_SupportMetadata,
        appBundlesMetadata: MM_SupportAppBundlesMetadata? = null,
        forcePrioritySupport: Boolean = false,
        overridePrioritySupportEmail: String? = null,
        additionalMetadata: String? = null,
        attachmentFilesList: List<Uri>? = null,
        openingMessage: String? = "Reason for contacting support:",
        attachCrashLogs: Boolean = true
    ) {
        /**
         * A new executor is made per call. Calling shutdown right after execute still lets the
         * queued task run, and the thread then ends.
         */
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            buildEmailIntent(
                appBundlesMetadata,
                forcePrioritySupport,
                overridePrioritySupportEmail,
                email,
                metadata,
                context,
                openingMessage,
                additionalMetadata,
                attachCrashLogs,
                attachmentFilesList
            )
        }
        executor.shutdown()
    }

    private fun buildEmailIntent(
        appBundlesMetadata: MM_SupportAppBundlesMetadata?,
        forcePrioritySupport: Boolean,
        overridePrioritySupportEmail: String?,
        email: String,
        supportMetadata: MM_SupportMetadata,
        context: Context,
        openingMessage: String?,
        additionalMetadata: String?,
        attachCrashLogs: Boolean,
        attachmentFilesList: List<Uri>?
    ) {
        // The recipient stays the caller's address unless priority routing below replaces it.
        var targetEmail = email

        // Determine if we should use Priority Support
        val isAppBundlesPrioritySupport =
            appBundlesMetadata != null && appBundlesMetadata.isLoggedIn && appBundlesMetadata.hasActiveSubscription

        // Priority can come from bundle status or be forced. If it is only forced, it changes the
        // subject and metadata but not the recipient, unless a non-blank override address is
        // given.
        val isPrioritySupport = isAppBundlesPrioritySupport || forcePrioritySupport

        // Determine the appropriate priority support email
        val effectiveOverridePrioritySupportEmail = overridePrioritySupportEmail
            .takeUnless { it.isNullOrBlank() }
            ?: if (isAppBundlesPrioritySupport) "prioritysupport@acmepass.example" else null

        // Example: a blank override such as "  " is dropped. For a logged-in subscriber the
        // built-in priority address is then used, and without bundle status the recipient stays
        // unchanged.
        if (isPrioritySupport && !effectiveOverridePrioritySupportEmail.isNullOrBlank()) {
            targetEmail = effectiveOverridePrioritySupportEmail
        }

        // Create subject line
        val subject = if (isPrioritySupport) {
            "${supportMetadata.appName} Priority Support Android"
        } else {
            "${supportMetadata.appName} Support Android"
        }

        // The same metadata text goes into the email body and, with the extra fields, into the
        // attached file.
        val fullMetadata = buildMetadataText(context, supportMetadata, appBundlesMetadata, isPrioritySupport)
        val emailBody = composeBody(openingMessage, fullMetadata)

        // ---- Collect attachments
        val uris = ArrayList<Uri>()

        // 1) Metadata file
        val metadataFile = writeMetadataFile(context, fullMetadata, supportMetadata.torveRelId, additionalMetadata)
        // If the write fails, writeMetadataFile returns null and the email is still sent without
        // this attachment.
        metadataFile?.let {
            uris += FileProvider.getUriForFile(context, MM_FileProvider.authority(context), it)
        }

        // 2) Logs (flush + export + attach)
        if (attachCrashLogs && LogPreferences.isEnabled(context)) {
            // This only runs when the caller asks for logs and logging is enabled in
            // LogPreferences. If the export file does not exist after the flush, it is skipped
            // without error.
            MM_LogsHelper.flushLogs(context)
            LogsHandler.getOrCreate(context).exportLogFile.let { logFile ->
                if (logFile.exists()) {
                    val uri = FileProvider.getUriForFile(context, MM_FileProvider.authority(context), logFile)
                    uris += uri
                }
            }
        }

        // 3) Additional user-provided files (already Uri)
        if (!attachmentFilesList.isNullOrEmpty()) {
            // Caller URIs are added as given. The read-grant flag set below then covers them along
            // with the provider URIs.
            uris.addAll(attachmentFilesList)
        }

        // ---- Prepare intent
        val mailtoIntent = Intent(Intent.ACTION_SENDTO)
            .setData("mailto:".toUri())
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(targetEmail))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, emailBody)

        // A mailto SENDTO intent carries no attachments. So the attachment case copies its extras
        // into a SEND_MULTIPLE intent, clears the copied mailto data, and adds a mailto selector
        // so that email handlers are matched.
        val emailIntent = if (uris.isEmpty()) {
            // No attachments: simple SENDTO intent
            mailtoIntent
        } else {
            // With attachments: SEND_MULTIPLE with a mailto selector
            Intent(mailtoIntent).apply {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                action = Intent.ACTION_SEND_MULTIPLE
                data = null
                selector = Intent(Intent.ACTION_SENDTO).setData("mailto:".toUri())
            }
        }

        // buildEmailIntent runs on the executor thread, so the chooser is started from the main
        // thread through this post.
        Handler(Looper.getMainLooper()).post {
            startChooser(context, emailIntent)
        }
    }

    private fun startChooser(context: Context, emailIntent: Intent) {
        val chooser = Intent.createChooser(emailIntent, null)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /**
     * getRealSize reports the full display including system bars, formatted as width by height,
     * for example "1080x2400".
     */
    @Suppress("DEPRECATION")
    private fun getDisplaySize(context: Context): String {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getRealSize(size)
        return "${size.x}x${size.y}"
    }

    /**
     * Four newlines separate the opening line from the metadata, leaving blank lines above it. A
     * null opening line leaves only that gap.
     */
    private fun composeBody(openingMessage: String?, supportMetadata: String): String =
        buildString {
            append(openingMessage ?: "")
            append("\n\n\n\n")
            append(supportMetadata)
        }

    private fun buildMetadataText(
        context: Context,
        metadata: MM_SupportMetadata,
        appBundlesMetadata: MM_SupportAppBundlesMetadata?,
        isPrioritySupport: Boolean
    ): String {
        // If the package lookup fails, the version line prints "null" instead of stopping the
        // email.
        val pInfo: PackageInfo? = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }

        val iapString = metadata.inAppPurchases?.sorted()?.joinToString(", ")?.takeIf { it.isNotEmpty() } ?: "No"
        val subsString = metadata.activeSubscriptions?.sorted()?.joinToString(", ")?.takeIf { it.isNotEmpty() } ?: "No"

        return buildString {
            append("App ID: ").append(context.packageName).append("\n")
            append("Platform: Android ").append(Build.VERSION.RELEASE)
                .append(", API ").append(Build.VERSION.SDK_INT).append("\n")
            append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n")
            append("App version: ").append(pInfo?.versionName).append("\n")
            append("IAP: ").append(iapString).append("\n")
            append("Subscriptions: ").append(subsString)
            if (appBundlesMetadata != null) {
                append("\n\n")
                append("Acmepass Logged in: ").append(appBundlesMetadata.isLoggedIn).append("\n")
                append("Acmepass Active Subscription: ").append(appBundlesMetadata.hasActiveSubscription)
            }
            // The priority line is written only when priority applies, so it always reads "true".
            if (isPrioritySupport) {
                append("\n\n")
                append("Priority Support: ").append(isPrioritySupport)
            }
        }
    }

    private fun writeMetadataFile(
        context: Context,
        primaryMetadata: String,
        torveRelId: String?,
        additionalMetadata: String?
    ): File? {
        // The file adds the display size, an ID line when one is set, and free-form extras that
        // stay out of the email body.
        val fullMetadata = buildString {
            append(primaryMetadata)
            append("\n\n")
            append("Display: ").append(getDisplaySize(context))
            if (!torveRelId.isNullOrEmpty()) {
                append("\n").append("Acme Studio ID: ").append(torveRelId)
            }
            if (!additionalMetadata.isNullOrEmpty()) {
                append("\n").append(additionalMetadata)
            }
        }

        return try {
            // The file name inside filesDir is fixed, so each call overwrites the previous
            // metadata file.
            val file = File(context.filesDir, "Metadata.txt")
            FileWriter(file).use { writer ->
                writer.append(fullMetadata)
                writer.flush()
            }
            file
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }
}
