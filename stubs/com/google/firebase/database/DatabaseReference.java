// Stand-in for Firebase Realtime Database's DatabaseReference (firebase-database, not served): one location in the
// in-process database that FirebaseDatabase keeps; writes change it at once and tell its listeners.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path);
    }

    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        String[] segments = FirebaseDatabase.segments(pathString);
        String[] childPath = Arrays.copyOf(path, path.length + segments.length);
        System.arraycopy(segments, 0, childPath, path.length, segments.length);
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new key; keys made later sort after keys made earlier. */
    @NonNull
    public DatabaseReference push() {
        return child(database.newPushKey());
    }

    @Nullable
    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        Map<String, Object> write = new LinkedHashMap<>();
        write.put("", value);
        database.write(this, write, null);
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Writes each value at its path under this location (a null value deletes it), all at once. */
    @NonNull
    public Task<Void> updateChildren(@NonNull Map<String, Object> update) {
        database.write(this, update, null);
        return Tasks.forResult(null);
    }

    public void updateChildren(@NonNull Map<String, Object> update, @Nullable CompletionListener listener) {
        database.write(this, update, listener);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
