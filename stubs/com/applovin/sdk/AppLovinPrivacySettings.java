/*
 * Stand-in for the AppLovin MAX SDK (13.2+ API not served; 13.1.0 lacks the context-free calls): an ad service, never fills.
 */
package com.applovin.sdk;

import android.content.Context;

/**
 * Keeps the consent signals it is given.
 */
public class AppLovinPrivacySettings {
    private static Boolean hasUserConsent;
    private static Boolean doNotSell;

    public static void setHasUserConsent(boolean consent) {
        hasUserConsent = consent;
    }

    public static void setDoNotSell(boolean value) {
        doNotSell = value;
    }

    public static boolean hasUserConsent(Context context) {
        return Boolean.TRUE.equals(hasUserConsent);
    }

    public static boolean isUserConsentSet(Context context) {
        return hasUserConsent != null;
    }

    public static boolean isDoNotSell(Context context) {
        return Boolean.TRUE.equals(doNotSell);
    }

    public static boolean isDoNotSellSet(Context context) {
        return doNotSell != null;
    }
}
