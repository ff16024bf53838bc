package io.torverel.app.review.util

/** The review module's crash handler is the commons crash handler (same constructor and role). */
typealias MM_AppReviewsCrashHandler = io.torverel.commons.android.logs.MM_CrashHandler
