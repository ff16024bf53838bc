// Stand-in for Firebase Realtime Database's DatabaseError (firebase-database, not served): a failed read or write.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
