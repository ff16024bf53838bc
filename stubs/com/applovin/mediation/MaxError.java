/*
 * Stand-in for the AppLovin MAX SDK (13.2+ API not served; 13.1.0 lacks the context-free calls): an ad service, never fills.
 */
package com.applovin.mediation;

public interface MaxError {
    int NO_FILL = 204;

    int getCode();
    String getMessage();
    int getMediatedNetworkErrorCode();
    String getMediatedNetworkErrorMessage();
    MaxAdWaterfallInfo getWaterfall();

    /**
     * The one error this stand-in gives: no ad.
     */
    MaxError NoFill = new MaxError() {
        public int getCode() { return NO_FILL; }
        public String getMessage() { return "No fill"; }
        public int getMediatedNetworkErrorCode() { return 0; }
        public String getMediatedNetworkErrorMessage() { return ""; }
        public MaxAdWaterfallInfo getWaterfall() { return null; }
    };
}
