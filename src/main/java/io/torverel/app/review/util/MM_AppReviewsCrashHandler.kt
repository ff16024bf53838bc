package io.torverel.app.review.util

import android.content.Context
import io.torverel.app.review.data.DataProvider

/** Marks the current session as crashed, which isActionEligible reads, then hands the crash on. */
class MM_AppReviewsCrashHandler(
    private val context: Context,
    private val currentHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        DataProvider.setLastSessionWithCrash(context, DataProvider.getCurrentSession(context))
        currentHandler?.uncaughtException(thread, throwable)
    }
}
