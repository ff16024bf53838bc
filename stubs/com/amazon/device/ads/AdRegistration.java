/*
 * Stand-in for Amazon Publisher Services (not served): an ad service, never bids.
 */
package com.amazon.device.ads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AdRegistration {
    private static final Map<String, String> customAttributes = new HashMap<>();
    private static String appId;
    private static String[] mraidSupportedVersions;
    private static MRAIDPolicy mraidPolicy;
    private static boolean useGeoLocation;

    /**
     * This stub only stores the key and ignores the context; the real call initializes the ad SDK.
     */
    public static AdRegistration getInstance(String appKey, Context context) {
        appId = appKey;
        return new AdRegistration();
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidSupportedVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void useGeoLocation(boolean enabled) {
        useGeoLocation = enabled;
    }

    public static void addCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
    }
}
