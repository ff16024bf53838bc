/*
 * Entry points that gate all logging on the stored preference and forward to the shared
 * LogsHandler. logError adds the throwable's full stack trace to the message.
 * setCrashLoggingEnabled stores the flag. When enabling, it installs a crash handler around the
 * given previous handler, flushes anything buffered and registers the broadcast receiver once per
 * application context.
 */
package io.torverel.commons.android.logs

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter

object MM_LogsHelper {

    /**
     * The application context that the receiver for Ivory's logs is registered on, once.
     */
    private var logsReceiverContext: Context? = null

    @JvmStatic
    fun logError(context: Context, TAG: String, message: String = "Non-fatal crash", throwable: Throwable? = null) {
        // The preference is read on each call, so while it is disabled nothing is queued.
        if (!LogPreferences.isEnabled(context)) return
        var msg = message
        if (throwable != null) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            throwable.printStackTrace(pw)
            // For example, "uncaughtException" with an exception becomes "uncaughtException: "
            // followed by the exception's class, message and stack frames.
            msg += ": $sw"
        }
        LogsHandler.getOrCreate(context).log(TAG, "ERROR", msg)
    }

    @JvmStatic
    fun logInfo(context: Context, TAG: String, message: String) {
        if (!LogPreferences.isEnabled(context)) return
        LogsHandler.getOrCreate(context).log(TAG, "i", message)
    }

    @JvmStatic
    fun flushLogs(context: Context) {
        if (!LogPreferences.isEnabled(context)) return
        LogsHandler.getOrCreate(context).flushLogs()
    }

    @JvmStatic
    fun setCrashLoggingEnabled(context: Context, enabled: Boolean, currentHandler: Thread.UncaughtExceptionHandler?) {
        LogPreferences.setEnabled(context, enabled)

        if (enabled) {
            // Installed again on every enabling call. MM_CrashHandler calls currentHandler after
            // exporting.
            Thread.setDefaultUncaughtExceptionHandler(MM_CrashHandler(context, currentHandler))

            flushLogs(context)

            //for logs from IVORY
            val appContext = context.applicationContext ?: context
            // Registering again on the same application context is skipped.
            if (logsReceiverContext == appContext) return
            logsReceiverContext = appContext
            // From Android 13 the not-exported flag is passed, so other apps' broadcasts do not
            // reach this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(
                    LogsBroadcastReceiver(),
                    IntentFilter("com.torverel.ivorysdk.SEND"),
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                appContext.registerReceiver(LogsBroadcastReceiver(),
                    IntentFilter("com.torverel.ivorysdk.SEND")
                )
            }
        }
    }
}
