package com.torlerio.supersimpleshoppinglist.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUtils {

    /**
     * Whether the battery is low, read from the sticky battery broadcast; false when there is none.
     */
    public static boolean a(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
    }
}
