/*
 * Sign-in stand-in for FirebaseUI Auth (see com/google/firebase/auth/FirebaseAuth.java): its
 * sign-in screen, SignInActivity, signs in the local account of the e-mail address typed in and
 * returns what FirebaseUI returns.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {
        private int theme;

        public SignInIntentBuilder setLogo(int logo) {
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setPrivacyPolicyUrl(String url) {
            return this;
        }

        public SignInIntentBuilder setTosUrl(String url) {
            return this;
        }

        /**
         * Only the theme reaches the intent; the other builder settings are ignored in this stub,
         * while FirebaseUI's sign-in screen applies the logo, providers and policy links.
         */
        public Intent build() {
            return new Intent(SignInActivity.ACTION)
                    .putExtra(SignInActivity.EXTRA_THEME, theme);
        }
    }
}
