package com.torlerio.supersimpleshoppinglist;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import org.robolectric.shadows.ShadowSensor;

/** What a device always has and Robolectric's doesn't: an ANDROID_ID (the unlock codes are built from it) and an accelerometer. */
public final class TestDevice {
    private TestDevice() {}

    public static void setUp(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }
}
