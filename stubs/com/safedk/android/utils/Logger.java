// Stand-in for the SafeDK logger (com.safedk.android.utils.Logger, an ad-monitoring tool that no registry serves):
// RatingManager logs through Logger.d; the line goes to the Android log.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
