/* Google sign-in stand-in (Google Play services sign-in is not rebuilt): see api/signin/GoogleSignIn.java. */
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    public int getConnectionStatusCode() {
        return 0;
    }
}
