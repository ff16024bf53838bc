// Stand-in for Firebase Remote Config's value (not served): one value with its source, read as the types asked for.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    long asLong() throws IllegalArgumentException;

    double asDouble() throws IllegalArgumentException;

    String asString();

    boolean asBoolean() throws IllegalArgumentException;

    int getSource();
}
