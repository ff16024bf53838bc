package io.torverel.commons.android.logs

import android.content.Context
import java.util.concurrent.Executors

class MM_CrashHandler(
    private val context: Context,
    private val currentHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    private val executor by lazy {
        Executors.newSingleThreadExecutor()
    }

    private fun exportCrashLogs() {
        LogsHandler.getOrCreate(context).exportLogFile
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        MM_LogsHelper.logError(context, "MM_CrashHandler", "uncaughtException", throwable)
        MM_LogsHelper.flushLogs(context)
        executor.execute { exportCrashLogs() }
        currentHandler?.uncaughtException(thread, throwable)
    }
}
