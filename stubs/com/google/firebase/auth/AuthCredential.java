/* Sign-in stand-in (see FirebaseAuth.java): proof of a fresh sign-in. */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
