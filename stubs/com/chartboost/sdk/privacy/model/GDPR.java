/*
 * Stand-in for the Chartboost SDK's privacy API (not served): keeps the consents it is given.
 */
package com.chartboost.sdk.privacy.model;

public class GDPR {
    public enum GDPR_CONSENT {
        BEHAVIORAL,
        NON_BEHAVIORAL
    }

    private final GDPR_CONSENT consent;

    public GDPR(GDPR_CONSENT consent) {
        this.consent = consent;
    }
}
