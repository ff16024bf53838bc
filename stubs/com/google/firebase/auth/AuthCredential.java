// Stand-in for Firebase Auth's AuthCredential (com.google.firebase:firebase-auth, not served): the credential that
// GoogleAuthProvider makes from a Google sign-in and FirebaseAuth.signInWithCredential takes.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
