/*
 * Stand-in for Unity Ads' MetaData (not served): keeps the values it is given on the device.
 */
package com.unity3d.ads.metadata;

import android.content.Context;

import org.json.JSONObject;

/**
 * Keeps set values in JSON; commit writes each, as a string, to shared preferences.
 */
public class MetaData {
    private final Context context;
    private final JSONObject values = new JSONObject();

    public MetaData(Context context) {
        this.context = context;
    }

    public boolean set(String key, Object value) {
        try {
            values.put(key, value);
            return true;
        } catch (org.json.JSONException e) {
            return false;
        }
    }

    public void commit() {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences("unityads_metadata", 0).edit();
        for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            editor.putString(key, String.valueOf(values.opt(key)));
        }
        editor.apply();
    }
}
