/*
 * Google sign-in stand-in (see GoogleSignIn.java): a screen with an e-mail field; "Sign in" signs
 * in that account with the asked-for scopes and returns RESULT_OK, Back returns RESULT_CANCELED.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

/**
 * Unlike Google's sign-in, there is no password or server check; a blank address only marks the
 * field with an error, and the screen stays open.
 */
public class GoogleSignInActivity extends Activity {
    public static final String ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_ACCOUNT = "googleSignInAccount";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText email = new EditText(this);
        email.setHint("Google account");
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (address.isEmpty()) {
                email.setError("Google account");
                return;
            }
            ArrayList<Scope> scopes = getIntent().getParcelableArrayListExtra(EXTRA_SCOPES);
            GoogleSignInAccount account = new GoogleSignInAccount(address, scopes != null ? scopes : new ArrayList<>());
            synchronized (GoogleSignIn.class) {
                GoogleSignIn.lastSignedIn = account;
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(signIn);
        setContentView(layout);
    }
}
