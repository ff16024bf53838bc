// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served). A sign-in service, so plain: signing in
// with a Google credential signs in the user that the Google account's ID token names (subject, e-mail, name); the
// user is kept on the device until signOut, and the auth-state listeners are told of each change on the main thread.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(Context context) {
        preferences = context.getSharedPreferences("com.google.firebase.auth", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid != null) {
            currentUser = new FirebaseUser(uid, preferences.getString("email", null), preferences.getString("name", null));
        }
    }

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        mainHandler.post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    @NonNull
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        FirebaseUser user;
        try {
            // The token's signature is not checked and no server is asked here; the uid is the
            // token's sub claim, whereas Firebase Auth verifies the token with its backend and
            // gives the user a uid of its own.
            String[] parts = credential.idToken == null ? new String[0] : credential.idToken.split("\\.");
            if (parts.length < 2) throw new IllegalArgumentException("The supplied auth credential is malformed");
            JSONObject claims = new JSONObject(new String(
                    Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
            String uid = claims.optString("sub", "");
            if (uid.isEmpty()) throw new IllegalArgumentException("The supplied auth credential has no subject");
            user = new FirebaseUser(uid, claims.optString("email", null), claims.optString("name", null));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        setCurrentUser(user);
        // The returned task is already complete here, unlike Firebase Auth, whose task finishes
        // after a network round trip.
        return Tasks.forResult(() -> user);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        SharedPreferences.Editor editor = preferences.edit().clear();
        if (user != null) {
            editor.putString("uid", user.getUid()).putString("email", user.getEmail()).putString("name", user.getDisplayName());
        }
        editor.apply();
        for (AuthStateListener listener : listeners) {
            mainHandler.post(() -> {
                if (listeners.contains(listener)) listener.onAuthStateChanged(this);
            });
        }
    }
}
