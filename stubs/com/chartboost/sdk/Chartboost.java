/*
 * Stand-in for the Chartboost SDK's privacy API (not served): keeps the consents it is given.
 */
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;

public class Chartboost {
    private static GDPR gdpr;
    private static CCPA ccpa;

    public static void addDataUseConsent(Context context, GDPR consent) {
        gdpr = consent;
    }

    public static void addDataUseConsent(Context context, CCPA consent) {
        ccpa = consent;
    }
}
