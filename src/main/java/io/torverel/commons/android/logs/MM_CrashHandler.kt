package io.torverel.commons.android.logs

import android.content.Context
import java.util.concurrent.FutureTask

class MM_CrashHandler(
    private val context: Context,
    private val currentHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    private fun exportCrashLogs() {
        LogsHandler.getOrCreate(context).exportLogFile
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        MM_LogsHelper.logError(context, "MM_CrashHandler", "uncaughtException", throwable)
        MM_LogsHelper.flushLogs(context)
        // Run on the logs worker behind the error and the flush, and awaited, so the record is
        // written and exported before the previous handler ends the process.
        val export = FutureTask { exportCrashLogs() }
        LogsHandler.getOrCreate(context).post(export)
        export.get()
        currentHandler?.uncaughtException(thread, throwable)
    }
}
