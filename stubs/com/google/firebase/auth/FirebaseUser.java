/* Sign-in stand-in (see FirebaseAuth.java): the signed-in local account. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final String email;
    private final String uid;

    FirebaseUser(String email) {
        this.email = email;
        this.uid = UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString();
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

    /** Deletes the account: this user is signed out. */
    public Task<Void> delete() {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }
}
