/*
 * Sign-in stand-in (Firebase Authentication is not rebuilt): one local account per e-mail
 * address, signed in by the stand-in sign-in screen (com.firebase.ui.auth) for this process.
 */
package com.google.firebase.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    /** The uid of each address's account, lower-cased, for as long as the process lives. */
    private final Map<String, String> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in the account of this address, the same uid each time until the account is deleted. */
    public synchronized FirebaseUser signIn(String email) {
        currentUser = new FirebaseUser(email, accounts.computeIfAbsent(email.toLowerCase(), a -> UUID.randomUUID().toString()));
        return currentUser;
    }

    synchronized void deleteAccount(String email) {
        accounts.remove(email.toLowerCase());
        signOut();
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
