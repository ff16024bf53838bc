// Stand-in for Firebase Auth's AuthResult (not served): the outcome of a successful sign-in.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
