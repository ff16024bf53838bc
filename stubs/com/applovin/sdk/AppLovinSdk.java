/*
 * Stand-in for the AppLovin MAX SDK (13.2+ API not served; 13.1.0 lacks the context-free calls): an ad service, never fills.
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    /**
     * The context the ad views are made with.
     */
    public static Context applicationContext;
    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private AppLovinSdkConfiguration configuration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        applicationContext = context.getApplicationContext();
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    /**
     * Null until initialize has run.
     */
    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public void initialize(AppLovinSdkInitializationConfiguration initializationConfiguration, SdkInitializationListener listener) {
        configuration = new AppLovinSdkConfiguration();
        listener.onSdkInitialized(configuration);
    }

    public void showMediationDebugger() {}

    public void showCreativeDebugger() {}
}
