// Stand-in for Firebase Realtime Database's Query (firebase-database, not served): listening to one location.
// Listeners are told on the main thread: a value listener of the whole value, once at first and then after each
// write that changes it; a child listener of each child, added at first and then added, changed or removed.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class Query {
    final FirebaseDatabase database;
    final String[] path;

    Query(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    @NonNull
    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    @NonNull
    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        database.stopListening(this, listener);
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        database.stopListening(this, listener);
    }
}
