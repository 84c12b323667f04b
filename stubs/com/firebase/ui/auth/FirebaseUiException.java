/* Sign-in stand-in (see AuthUI.java). */
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
    private final int errorCode;

    public FirebaseUiException(int errorCode) {
        // Leaves the message null, unlike FirebaseUI, which builds one from the error code.
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
