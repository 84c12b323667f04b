/*
 * Sign-in stand-in (see AuthUI.java): a screen with an e-mail field; "Sign in" signs in that
 * local account and returns RESULT_OK, Back returns RESULT_CANCELED with no response.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class SignInActivity extends Activity {
    public static final String ACTION = "com.firebase.ui.auth.SIGN_IN";
    static final String EXTRA_THEME = "theme";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        final EditText email = new EditText(this);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (address.isEmpty()) {
                email.setError("E-mail");
                return;
            }
            // No password or provider step: any non-empty address is signed in, where FirebaseUI
            // runs a real provider sign-in.
            FirebaseAuth.getInstance().signIn(address);
            setResult(RESULT_OK, new Intent()
                    .putExtra(IdpResponse.EXTRA_EMAIL, address)
                    .putExtra(IdpResponse.EXTRA_TOKEN, "local:" + address));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(signIn);
        setContentView(layout);
    }
}
