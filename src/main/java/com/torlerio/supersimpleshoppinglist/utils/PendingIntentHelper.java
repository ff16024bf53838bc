/*
 * Computes PendingIntent flags that depend on the device's API level.
 */
package com.torlerio.supersimpleshoppinglist.utils;

import android.app.PendingIntent;
import android.os.Build;

abstract public class PendingIntentHelper {

    // Adds the mutability flag required from Android 12 (API 31) on.
    public static int getPendingIntentFlags(int flagsWithoutMutability, boolean requiresMutableIntent) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // For example, FLAG_UPDATE_CURRENT with requiresMutableIntent false becomes
            // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE on API 31+, and is returned unchanged below
            // that.
            return flagsWithoutMutability | (requiresMutableIntent ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
        }
        return flagsWithoutMutability;
    }
}
