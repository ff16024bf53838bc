/*
 * Stand-in for the AppLovin MAX SDK (13.2+ API not served; 13.1.0 lacks the context-free calls): an ad service, never fills.
 */
package com.applovin.sdk;

import java.util.Locale;

public class AppLovinSdkConfiguration {
    /**
     * The device's country: no server tells another one here.
     */
    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
