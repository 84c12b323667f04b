/*
 * Sign-in stand-in (Firebase Authentication is not rebuilt): one local account per e-mail
 * address, signed in by the stand-in sign-in screen (com.firebase.ui.auth) for this process.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in the local account of this address, the same uid each time. */
    public synchronized FirebaseUser signIn(String email) {
        currentUser = new FirebaseUser(email);
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
