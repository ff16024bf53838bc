// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): the database server is
// replaced by an in-process tree of values that every reference of the app shares. Values are stored as Firebase
// stores them (maps of children ordered by key, String, Long, Double, Boolean; objects by their properties, lists as
// maps keyed "0", "1"...; ServerValue.TIMESTAMP as the time of the write; empty nodes vanish). Each write changes the
// tree at once and tells the listeners on the main thread whose values it changed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listening> listenings = new ArrayList<>();
    private final Random random = new Random();
    private Map<String, Object> root;
    private boolean used;
    private long lastPushTime;
    private int pushSequence;

    /** One listener at one location, with the value it was last told of. */
    private static final class Listening {
        final Query query;
        final Object listener;
        Object lastValue;

        Listening(Query query, Object listener, Object lastValue) {
            this.query = query;
            this.listener = listener;
            this.lastValue = lastValue;
        }
    }

    private FirebaseDatabase() {
    }

    @NonNull
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** Must come before any reference is made, as on a real database; the tree lives as long as the process. */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        if (used) {
            throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage of "
                    + "FirebaseDatabase instance.");
        }
    }

    /** The location that the URL's path names (the host is this one database). */
    @NonNull
    public synchronized DatabaseReference getReferenceFromUrl(@NonNull String url) {
        used = true;
        int scheme = url.indexOf("://");
        int pathStart = url.indexOf('/', scheme < 0 ? 0 : scheme + 3);
        return new DatabaseReference(this, pathStart < 0 ? new String[0] : segments(url.substring(pathStart)));
    }

    static String[] segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (segment.matches(".*[.#$\\[\\]].*")) {
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            segments.add(segment);
        }
        return segments.toArray(new String[0]);
    }

    synchronized String newPushKey() {
        long now = System.currentTimeMillis();
        pushSequence = now == lastPushTime ? pushSequence + 1 : 0;
        lastPushTime = now;
        StringBuilder key = new StringBuilder();
        for (int shift = 42; shift >= 0; shift -= 6) key.append(PUSH_CHARS.charAt((int) (now >>> shift) & 63));
        for (int shift = 18; shift >= 0; shift -= 6) key.append(PUSH_CHARS.charAt((pushSequence >>> shift) & 63));
        for (int i = 0; i < 8; i++) key.append(PUSH_CHARS.charAt(random.nextInt(64)));
        return key.toString();
    }

    synchronized void listen(Query query, Object listener, boolean once) {
        Object value = nodeAt(query.path);
        Listening listening = new Listening(query, listener, value);
        if (!once) listenings.add(listening);
        if (listener instanceof ValueEventListener) {
            post(listening, once, () -> ((ValueEventListener) listener)
                    .onDataChange(new DataSnapshot(reference(query), value)));
        } else {
            tellChildren((ChildEventListener) listener, listening, reference(query), null, value);
        }
    }

    synchronized void stopListening(Query query, Object listener) {
        listenings.removeIf(l -> l.listener == listener && Arrays.equals(l.query.path, query.path));
    }

    /** Writes each value at its path under the reference, all at once, then tells the listeners. */
    synchronized void write(DatabaseReference ref, Map<String, Object> update,
                            DatabaseReference.CompletionListener completion) {
        used = true;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            String[] path = ref.child(entry.getKey()).path;
            root = asMap(replace(root, path, 0, ValueMapper.toStored(entry.getValue(), now)));
        }
        for (Listening listening : new ArrayList<>(listenings)) {
            Object value = nodeAt(listening.query.path);
            if (Objects.equals(value, listening.lastValue)) continue;
            Object old = listening.lastValue;
            listening.lastValue = value;
            DatabaseReference at = reference(listening.query);
            if (listening.listener instanceof ValueEventListener) {
                post(listening, false, () -> ((ValueEventListener) listening.listener)
                        .onDataChange(new DataSnapshot(at, value)));
            } else {
                tellChildren((ChildEventListener) listening.listener, listening, at, old, value);
            }
        }
        if (completion != null) mainHandler.post(() -> completion.onComplete(null, ref));
    }

    private void tellChildren(ChildEventListener listener, Listening listening, DatabaseReference at,
                              Object oldValue, Object newValue) {
        Map<String, Object> before = asMap(oldValue);
        Map<String, Object> after = asMap(newValue);
        if (before != null) {
            for (Map.Entry<String, Object> entry : before.entrySet()) {
                if (after != null && after.containsKey(entry.getKey())) continue;
                DataSnapshot removed = new DataSnapshot(at.child(entry.getKey()), entry.getValue());
                post(listening, false, () -> listener.onChildRemoved(removed));
            }
        }
        if (after == null) return;
        String previous = null;
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            DataSnapshot child = new DataSnapshot(at.child(entry.getKey()), entry.getValue());
            String previousKey = previous;
            if (before == null || !before.containsKey(entry.getKey())) {
                post(listening, false, () -> listener.onChildAdded(child, previousKey));
            } else if (!Objects.equals(before.get(entry.getKey()), entry.getValue())) {
                post(listening, false, () -> listener.onChildChanged(child, previousKey));
            }
            previous = entry.getKey();
        }
    }

    /** Runs the call on the main thread unless the listener was removed in the meantime. */
    private void post(Listening listening, boolean once, Runnable call) {
        mainHandler.post(() -> {
            boolean active;
            synchronized (this) {
                active = once || listenings.contains(listening);
            }
            if (active) call.run();
        });
    }

    private DatabaseReference reference(Query query) {
        return query instanceof DatabaseReference ? (DatabaseReference) query : new DatabaseReference(this, query.path);
    }

    private Object nodeAt(String[] path) {
        Object node = root;
        for (String segment : path) {
            Map<String, Object> map = asMap(node);
            if (map == null) return null;
            node = map.get(segment);
        }
        return node;
    }

    /** The node with the value at path replaced; new maps along the path, so earlier values stay as they were. */
    private static Object replace(Object node, String[] path, int depth, Object value) {
        if (depth == path.length) return value;
        Map<String, Object> old = asMap(node);
        Map<String, Object> copy = new TreeMap<>(ValueMapper.KEY_ORDER);
        if (old != null) copy.putAll(old);
        Object child = replace(copy.get(path[depth]), path, depth + 1, value);
        if (child == null) copy.remove(path[depth]);
        else copy.put(path[depth], child);
        return copy.isEmpty() ? null : copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : null;
    }
}
