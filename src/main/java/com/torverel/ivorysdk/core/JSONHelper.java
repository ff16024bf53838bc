package com.torverel.ivorysdk.core;

import android.os.Bundle;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON to Bundle for the analytics and ad bridges. With emptyAsObject an empty or null string
 * reads as an empty object; otherwise it throws like any other text that is no JSON object.
 */
public final class JSONHelper
{
    private JSONHelper() {}

    @NonNull
    public static JSONObject JsonStringToJson(String json, boolean emptyAsObject) throws JSONException
    {
        if (emptyAsObject && (json == null || json.isEmpty()))
        {
            return new JSONObject();
        }
        if (json == null)
        {
            throw new JSONException("null is not a JSON object");
        }
        return new JSONObject(json);
    }

    /**
     * Strings, booleans, integers, longs and doubles keep their type, objects become nested
     * bundles, anything else (arrays) is put as its JSON text.
     */
    @NonNull
    public static Bundle JsonToBundle(@NonNull JSONObject json, boolean emptyAsObject) throws JSONException
    {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof String)
            {
                bundle.putString(key, (String) value);
            }
            else if (value instanceof Boolean)
            {
                bundle.putBoolean(key, (Boolean) value);
            }
            else if (value instanceof Integer)
            {
                bundle.putInt(key, (Integer) value);
            }
            else if (value instanceof Long)
            {
                bundle.putLong(key, (Long) value);
            }
            else if (value instanceof Number)
            {
                bundle.putDouble(key, ((Number) value).doubleValue());
            }
            else if (value instanceof JSONObject)
            {
                bundle.putBundle(key, JsonToBundle((JSONObject) value, emptyAsObject));
            }
            else if (value != JSONObject.NULL)
            {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }

    @NonNull
    public static Bundle JsonStringToBundle(String json, boolean emptyAsObject) throws JSONException
    {
        return JsonToBundle(JsonStringToJson(json, emptyAsObject), emptyAsObject);
    }
}
