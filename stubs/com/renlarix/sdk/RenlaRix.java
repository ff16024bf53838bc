/*
 * Stand-in for the RenlaRix ad SDK's privacy API (a renamed vendor SDK, not served): keeps the preferences it is given.
 */
package com.renlarix.sdk;

import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences;

public class RenlaRix {
    private static RenlaRixPrivacyPreferences privacyPreferences;

    public static void setPrivacyPreferences(RenlaRixPrivacyPreferences preferences) {
        privacyPreferences = preferences;
    }
}
