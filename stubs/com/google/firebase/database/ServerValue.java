// Stand-in for Firebase Realtime Database's ServerValue (firebase-database, not served): a placeholder that the
// database replaces with the time of the write, in milliseconds.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
