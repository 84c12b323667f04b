/* Sign-in stand-in (see AuthUI.java). */
package com.firebase.ui.auth;

public final class ErrorCodes {
    public static final int NO_NETWORK = 1;
}
