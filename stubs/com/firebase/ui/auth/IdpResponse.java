/* Sign-in stand-in (see AuthUI.java): what the sign-in screen returned. */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_EMAIL = "idp_email";
    static final String EXTRA_TOKEN = "idp_token";
    static final String EXTRA_ERROR = "idp_error";

    private final Intent data;

    private IdpResponse(Intent data) {
        this.data = data;
    }

    /** Null when the screen was left without an answer. */
    public static IdpResponse fromResultIntent(Intent data) {
        return data == null || !(data.hasExtra(EXTRA_EMAIL) || data.hasExtra(EXTRA_ERROR)) ? null : new IdpResponse(data);
    }

    public String getEmail() {
        return data.getStringExtra(EXTRA_EMAIL);
    }

    public FirebaseUiException getError() {
        return data.hasExtra(EXTRA_ERROR) ? new FirebaseUiException(data.getIntExtra(EXTRA_ERROR, 0)) : null;
    }

    public String getIdpToken() {
        return data.getStringExtra(EXTRA_TOKEN);
    }

    /**
     * Always null in this stub; FirebaseUI returns a secret for providers that issue one.
     */
    public String getIdpSecret() {
        return null;
    }
}
