/* Google sign-in stand-in (Google Play services sign-in is not rebuilt): see api/signin/GoogleSignIn.java. */
package com.google.android.gms.auth;

import android.content.Context;

/** The access token of a stand-in account: its name, which the stand-in Drive server reads. */
public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) {
        return "local-token:" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
