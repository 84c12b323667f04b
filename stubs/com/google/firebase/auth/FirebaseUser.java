/* Sign-in stand-in (see FirebaseAuth.java): the signed-in local account. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String email;
    private final String uid;

    FirebaseUser(String email, String uid) {
        this.email = email;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Accepts only the token the sign-in screen gave for this same address. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        if (credential != null && ("local:" + email).equals(credential.idToken)) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new IllegalArgumentException("The credential is not this user's"));
    }

    /** Deletes the account and signs it out; the address signs in next as a new account. */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().deleteAccount(email);
        return Tasks.forResult(null);
    }
}
