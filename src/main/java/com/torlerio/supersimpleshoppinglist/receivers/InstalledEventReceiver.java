/*
 * Builds the broadcast PendingIntent that carries an event name and a package name. On delivery it
 * asks PackageManager whether that package is installed, and logs the event through Analytics only
 * if it is.
 */
package com.torlerio.supersimpleshoppinglist.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.torlerio.supersimpleshoppinglist.utils.Analytics;
import com.torlerio.supersimpleshoppinglist.utils.PendingIntentHelper;

/**
 * Fired by an alarm some time after a promoted app's store page was opened: if that app is
 * installed by then, its event is logged.
 */
public class InstalledEventReceiver extends BroadcastReceiver {
    private static final String EXTRA_EVENT_NAME = "eventName";
    private static final String EXTRA_PACKAGE_NAME = "packageName";

    public static PendingIntent createEventPendingIntent(Context context, String eventName, String packageName,
                                                         boolean requiresMutableIntent) {
        Intent intent = new Intent(context, InstalledEventReceiver.class)
                .putExtra(EXTRA_EVENT_NAME, eventName)
                .putExtra(EXTRA_PACKAGE_NAME, packageName);
        // Request code 0 and the same target class give every call the same PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras with the newest event and package.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntentHelper.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, requiresMutableIntent));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which skips the log call below.
            context.getPackageManager().getPackageInfo(intent.getStringExtra(EXTRA_PACKAGE_NAME), 0);
            Analytics.INSTANCE.logEvent(intent.getStringExtra(EXTRA_EVENT_NAME), null);
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: nothing to report
        }
    }
}
