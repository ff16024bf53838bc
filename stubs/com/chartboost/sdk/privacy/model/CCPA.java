/*
 * Stand-in for the Chartboost SDK's privacy API (not served): keeps the consents it is given.
 */
package com.chartboost.sdk.privacy.model;

public class CCPA {
    public enum CCPA_CONSENT {
        OPT_IN_SALE,
        OPT_OUT_SALE
    }

    private final CCPA_CONSENT consent;

    public CCPA(CCPA_CONSENT consent) {
        this.consent = consent;
    }
}
