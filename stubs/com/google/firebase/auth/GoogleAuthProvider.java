// Stand-in for Firebase Auth's GoogleAuthProvider (not served): turns the Google sign-in's ID token into a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken, accessToken);
    }
}
