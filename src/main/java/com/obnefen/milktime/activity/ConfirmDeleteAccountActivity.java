/*
 * Lets a signed-in user permanently delete their account after ticking a confirmation box and
 * signing in again with Google. onCreate ties the checkbox to the delete button's colour and
 * enabled state. The button starts the FirebaseUI sign-in flow, and its result comes back in
 * onActivityResult. A successful result re-authenticates the current Firebase user with the
 * returned token, and deleteAccount runs only after that succeeds. A spinner dialog covers the
 * re-authentication. Failures at re-authentication or at deletion show a toast and keep the user
 * on this screen.
 */
package com.obnefen.milktime.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.obnefen.milktime.BaseActivity;
import com.obnefen.milktime.MainActivity;
import com.obnefen.milktime.R;
import com.obnefen.milktime.manager.SyncManager;
import com.obnefen.milktime.utils.DpUtils;

import java.util.Arrays;
import java.util.List;

public class ConfirmDeleteAccountActivity extends BaseActivity {
    /**
     * The delete button. It starts disabled and in the fixed disabled colour, and the confirm
     * checkbox alone changes its colour and enabled state.
     */
    private TextView deleteAccountTextView;
    private CheckBox confirmCheckBox;
    private TextView cautionDetailTextView;

    /**
     * With no current user, only local data is cleared before returning to MainActivity. Otherwise
     * local data is cleared only when the task from delete() is successful; a failed one leaves
     * local data and this screen as they are and shows an error.
     */
    private void deleteAccount() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            SyncManager.getInstance(this).clearLocalData();
            AuthUI.getInstance().signOut(this);
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity,
            // including this one, so Back cannot return to the deletion screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        // Firebase can reject deleting a user whose sign-in is not recent, which is why the button
        // path re-authenticates first instead of calling this directly.
        user.delete()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // ここでローカルデータを削除
                            SyncManager.getInstance(ConfirmDeleteAccountActivity.this).clearLocalData();
                            AuthUI.getInstance().signOut(ConfirmDeleteAccountActivity.this);
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            Toast.makeText(ConfirmDeleteAccountActivity.this, getString(R.string.deleteError), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    /**
     * Only the Google provider is offered, so the result handled in onActivityResult can always be
     * turned into a Google credential.
     */
    private void startReauthentication() {
        List<AuthUI.IdpConfig> selectedProviders = Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().build()
        );

        Intent signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setLogo(R.drawable.app_icon)
                .setAvailableProviders(selectedProviders)
                .setIsSmartLockEnabled(false)
                .setTheme(R.style.AppTheme)
                .build();

        // The request code 9001 must match the check in onActivityResult, or the result is
        // ignored.
        startActivityForResult(signInIntent, 9001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == RESULT_OK) {
                // If syncManager does not report a signed-in user, nothing further happens: no
                // dialog, no deletion and no message.
                if (syncManager.isSignedIn()) {
                    ProgressDialog progressDialog = new ProgressDialog(ConfirmDeleteAccountActivity.this);
                    progressDialog.setMessage(getString(R.string.deleting));
                    progressDialog.setCancelable(false); // Prevent dismissal by user
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Set as spinner
                    progressDialog.show();

                    // The credential is built from the response's ID token and secret. deleteAccount
                    // runs only when this task reports success.
                    FirebaseAuth.getInstance().getCurrentUser().reauthenticate(GoogleAuthProvider.getCredential(response.getIdpToken(), response.getIdpSecret()))
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        // deleteAccount only starts the asynchronous delete, so
                                        // the dialog is dismissed once deletion has begun, not
                                        // when it has finished.
                                        deleteAccount();
                                        progressDialog.dismiss();
                                    } else {
                                        progressDialog.dismiss();
                                        Toast.makeText(ConfirmDeleteAccountActivity.this, getString(R.string.deleteError), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                }
            } else {
                // A null response returns quietly with no message.
                if (response == null) {
                    return;
                }
                // Only error code 1 produces a toast, and every other error code is dropped
                // without feedback.
                if (response.getError().getErrorCode() == 1) {
                    Toast.makeText(this, getString(R.string.downloadError), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_delete_account);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.deleteAccount));
        }
        cautionDetailTextView = (TextView) findViewById(R.id.caution_detail_text_view);

        cautionDetailTextView.setBackground(
                DpUtils.createRoundedDrawable(this, 4.0, ContextCompat.getColor(this, R.color.white))
        );

        confirmCheckBox = (CheckBox) findViewById(R.id.confirm_check_box);
        // The listener reads deleteAccountTextView, which is assigned a few lines below, so
        // nothing may change the checkbox state before that assignment.
        confirmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Checked gives the colorBf background and unchecked gives the fixed disabled
                    // colour. The same 10.0 radius is used in both states so the shape does not
                    // change.
                    deleteAccountTextView.setBackground(DpUtils.createRoundedDrawable(ConfirmDeleteAccountActivity.this, 10.0, ContextCompat.getColor(ConfirmDeleteAccountActivity.this, R.color.colorBf)));
                } else {
                    deleteAccountTextView.setBackground(DpUtils.createRoundedDrawable(ConfirmDeleteAccountActivity.this, 10.0, Color.parseColor("#AAAAAA")));
                }
                deleteAccountTextView.setEnabled(b);
            }
        });
        deleteAccountTextView = (TextView) findViewById(R.id.delete_account_text_view);
        deleteAccountTextView.setBackground(DpUtils.createRoundedDrawable(ConfirmDeleteAccountActivity.this, 10.0, Color.parseColor("#AAAAAA")));
        deleteAccountTextView.setEnabled(false);  // Disable button initially
        deleteAccountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion is never started directly from the click; it always goes through
                // sign-in, re-authentication and then deleteAccount.
                startReauthentication();
            }
        });
    }
}
