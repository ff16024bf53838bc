// Stand-in for Firebase Realtime Database's ChildEventListener (firebase-database, not served).
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ChildEventListener {
    void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    void onChildRemoved(@NonNull DataSnapshot snapshot);

    void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    void onCancelled(@NonNull DatabaseError error);
}
