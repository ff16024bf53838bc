/*
 * Stand-in for the AppLovin MAX SDK (13.2+ API not served; 13.1.0 lacks the context-free calls): an ad service, never fills.
 */
package com.applovin.mediation;

import android.util.Size;

public interface MaxAd {
    String getAdUnitId();
    MaxAdFormat getFormat();
    Size getSize();
    String getNetworkName();
    String getNetworkPlacement();
    String getPlacement();
    MaxAdWaterfallInfo getWaterfall();
    long getRequestLatencyMillis();
    String getCreativeId();
    double getRevenue();
    String getRevenuePrecision();
    String getDspName();
    String getDspId();
    Object getNativeAd();
}
