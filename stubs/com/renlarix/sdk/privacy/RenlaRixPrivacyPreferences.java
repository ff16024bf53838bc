/*
 * Stand-in for the RenlaRix ad SDK's privacy API (a renamed vendor SDK, not served): keeps the preferences it is given.
 */
package com.renlarix.sdk.privacy;

public class RenlaRixPrivacyPreferences {
    private final boolean subjectToCoppa;
    private final boolean doNotTrack;
    private final String usPrivacyConsentString;

    private RenlaRixPrivacyPreferences(Builder builder) {
        subjectToCoppa = builder.subjectToCoppa;
        doNotTrack = builder.doNotTrack;
        usPrivacyConsentString = builder.usPrivacyConsentString;
    }

    public static class Builder {
        private boolean subjectToCoppa;
        private boolean doNotTrack;
        private String usPrivacyConsentString;

        public Builder setSubjectToCoppa(boolean value) {
            subjectToCoppa = value;
            return this;
        }

        public Builder setDoNotTrack(boolean value) {
            doNotTrack = value;
            return this;
        }

        public Builder setUsPrivacyConsentString(String value) {
            usPrivacyConsentString = value;
            return this;
        }

        public RenlaRixPrivacyPreferences build() {
            return new RenlaRixPrivacyPreferences(this);
        }
    }
}
