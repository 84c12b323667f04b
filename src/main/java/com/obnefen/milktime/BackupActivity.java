/*
 * Lets the user sign in with a Google account and then back up, restore or delete the app's remote
 * backup through BackupManager. onCreate wires each button to an asynchronous BackupManager call
 * shown behind a non-cancelable spinner. Each callback dismisses that spinner before it shows a
 * toast or a nested confirmation DialogFragment. An account counts as signed in only if the last
 * signed-in account holds both requested scopes; refreshSignInState and the sign-in result handler
 * then build backupManager and set which layouts are visible. The nested dialogs get the account
 * through their arguments and build their own BackupManager.
 */
package com.obnefen.milktime;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.obnefen.milktime.manager.BackupManager;
import com.obnefen.milktime.manager.SyncManager;
import com.obnefen.milktime.module.TimeUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class BackupActivity extends BaseActivity {

    private TextView loginTextView;
    private TextView logoutTextView;
    private TextView backupTextView;
    private TextView restoreTextView;
    private TextView deleteBackupTextView;
    private LinearLayout backupLayout;
    private LinearLayout logoutLayout;
    /**
     * True when the launching intent carries the start-screen extra. It hides the backup and
     * delete entries, and it is passed to the restore dialog so that a successful restore closes
     * this screen.
     */
    private boolean fromStartScreen;

    /**
     * Built once in onCreate. It launches the sign-in intent and performs sign-out.
     */
    private GoogleSignInClient signInClient;

    /**
     * Assigned only by initBackupManager, once an account with both scopes is known. The backup,
     * restore and delete handlers call it, so they assume sign-in has already set it.
     */
    private BackupManager backupManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        ((InitApplication)getApplication())
                .attachAdView((ViewGroup)findViewById(R.id.container), adListener);

        Intent intent = getIntent();
        if(intent != null) {
            // Stays false when the extra is absent, which gives the full backup screen.
            fromStartScreen = intent.getBooleanExtra("from_start_screen", false);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.settingMenuBackup));

        loginTextView = findViewById(R.id.login_text_view);
        logoutTextView = findViewById(R.id.logout_text_view);
        backupTextView = findViewById(R.id.backup_text_view);
        restoreTextView = findViewById(R.id.restore_text_view);
        deleteBackupTextView = findViewById(R.id.delete_backup_text_view);
        backupLayout = findViewById(R.id.backup_layout);
        logoutLayout = findViewById(R.id.logout_layout);

        // Start-screen mode offers restore only: backup, delete and logout are hidden and the
        // title changes. refreshSignInState below hides backup and delete again, but it makes the
        // logout layout visible again once an account is signed in.
        if(fromStartScreen) {
            backupTextView.setVisibility(View.GONE);
            deleteBackupTextView.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
            actionBar.setTitle(getString(R.string.settingMenuRestore));
        }

        // When syncManager reports that it is signed in, the restore entry and its border are
        // hidden.
        if(syncManager.isSignedIn()) {
            restoreTextView.setVisibility(View.GONE);
            findViewById(R.id.restore_border).setVisibility(View.GONE);
        }

        new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata")).build();

        // createSignInClient requests the same two scopes that getSignedInAccount requires, so an
        // account that completes this client's sign-in passes that check.
        signInClient = createSignInClient();

        // Logout asks for confirmation first; the dialog then calls signOut on this activity.
        logoutTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SignOutDialog.newInstance().show(getSupportFragmentManager(), "logout_dialog");
            }
        });

        loginTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signIn();
            }
        });

        // Backup: if sync is signed in, a sync runs first and the upload starts only after it
        // succeeds. A sync error dismisses the spinner and stops there. Without sync, uploadBackup
        // runs at once. The spinner is handed to uploadBackup, which is responsible for dismissing
        // it.
        backupTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final ProgressDialog progressDialog = new ProgressDialog(BackupActivity.this);
                progressDialog.setMessage(getString(R.string.createBackupData));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();

                // The sync state is read from the SyncManager singleton here rather than from the
                // syncManager field used above.
                if(SyncManager.getInstance(BackupActivity.this).isSignedIn()) {
                    SyncManager.getInstance(BackupActivity.this).startSync(true, new SyncManager.SyncCallbackAdapter() {
                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            uploadBackup(progressDialog);
                        }
                        @Override
                        public void onProgress(int progress) {
                            super.onProgress(progress);
                        }

                        @Override
                        public void onError(Exception e) {
                            // No upload is attempted after a failed sync; the user only sees the
                            // sync error toast.
                            super.onError(e);
                            progressDialog.dismiss();
                            Toast.makeText(BackupActivity.this,
                                    getString(R.string.backupSyncError),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    uploadBackup(progressDialog);
                }
            }
        });

        // Restore first fetches the date of the remote backup, then shows that date in the
        // confirmation dialog. The restore itself runs only if the user confirms.
        restoreTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final ProgressDialog progressDialog = new ProgressDialog(BackupActivity.this);
                progressDialog.setMessage(getString(R.string.downloading));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();

                backupManager.fetchBackupDate(new BackupManager.Callback<Date>() {
                    @Override
                    public void onSuccess(Date result) {
                        // The account is read again through getSignedInAccount, so the dialog
                        // receives null if both scopes are no longer granted.
                        RestoreBackupDialog
                                        .newInstance(
                                                getSignedInAccount(),
                                                result, fromStartScreen)
                                        .show(getSupportFragmentManager(), "retore_dialog");
                        progressDialog.dismiss();
                    }
                    @Override
                    public void onFailure(Exception e) {
                        progressDialog.dismiss();
                        // A failure with a null exception means no backup exists and shows the
                        // no-data toast. Any non-null exception is reported as a download error.
                        if(e == null) {
                            Toast.makeText(BackupActivity.this,
                                    getString(R.string.noBackupData),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(BackupActivity.this,
                                    getString(R.string.downloadError),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        // Delete first checks that a remote backup exists. It asks for confirmation only then;
        // otherwise it reports that there is no backup data.
        deleteBackupTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final ProgressDialog progressDialog = new ProgressDialog(BackupActivity.this);
                progressDialog.setMessage(getString(R.string.checking));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();

                backupManager.hasBackup(new BackupManager.Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        progressDialog.dismiss();
                        // Unboxes the result, so a null Boolean from hasBackup would throw here.
                        if(result.booleanValue()) {
                            DeleteBackupDialog
                                    .newInstance(getSignedInAccount())
                                    .show(getSupportFragmentManager(), "delete_dialog");
                        } else {
                            Toast.makeText(BackupActivity.this,
                                    getString(R.string.noBackupData),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(BackupActivity.this,
                                getString(R.string.deleteError),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Sets the labels and visibility from the cached account. It must run after the views are
        // looked up above, because it writes to them.
        refreshSignInState();
    }

    /**
     * Exports the local data, then checks whether a remote backup already exists. If one exists,
     * UploadBackupDialog asks before overwriting it; if none exists, the upload starts at once
     * under a second spinner. The caller's spinner is dismissed on every path: on export failure,
     * after the check, or on check failure.
     */
    private void uploadBackup(final ProgressDialog progressDialog) {
        backupManager.exportBackup(new BackupManager.Callback<Object>() {
            @Override
            public void onSuccess(Object result) {
                backupManager.hasBackup(new BackupManager.Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        progressDialog.dismiss();
                        // true means a remote backup is already present, so the overwrite must be
                        // confirmed. false goes straight to the upload, because there is nothing
                        // to overwrite.
                        if(result.booleanValue()) {
                            UploadBackupDialog
                                    .newInstance(getSignedInAccount())
                                    .show(getSupportFragmentManager(), "backup_dialog");
                        } else {
                            final ProgressDialog dialog = new ProgressDialog(BackupActivity.this);
                            dialog.setMessage(getString(R.string.uploading));
                            dialog.setCancelable(false);
                            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            dialog.show();
                            // This upload uses its own BackupManager built with the activity and
                            // the current scoped account, not the backupManager field.
                            new BackupManager(
                                    BackupActivity.this,
                                    BackupActivity.this.getSignedInAccount()
                                )
                                    .replaceRemoteBackup(new BackupManager.Callback<Object>() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            dialog.dismiss();
                                            Toast.makeText(BackupActivity.this,
                                                    getString(R.string.backupCompleted),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        @Override
                                        public void onFailure(Exception e) {
                                            dialog.dismiss();
                                            Toast.makeText(BackupActivity.this,
                                                    getString(R.string.uploadError),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(BackupActivity.this,
                                getString(R.string.backupError),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                // An export failure shows the same backup error toast as a failed existence check,
                // so the two cases look the same to the user.
                Toast.makeText(BackupActivity.this,
                        getString(R.string.backupError),
                        Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Requests the email plus the two scopes that getSignedInAccount later requires. If one list
     * is changed without the other, a freshly signed-in account may be treated as signed out.
     */
    private GoogleSignInClient createSignInClient() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata")).build();
        return GoogleSignIn.getClient(this, signInOptions);
    }

    /**
     * Returns the cached last signed-in account only if it was granted both scopes; otherwise it
     * returns null. For example, an account granted just one of the two scopes gives null, and the
     * screen shows the login label.
     */
    private GoogleSignInAccount getSignedInAccount() {
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(new Scope("https://www.googleapis.com/auth/drive.file"));
        requiredScopes.add(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        final GoogleSignInAccount signInAccount
                = GoogleSignIn.getLastSignedInAccount(this);
        // containsAll needs both scopes to be present in the granted set; extra granted scopes do
        // not matter.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            return signInAccount;
        }
        return null;
    }

    /**
     * Uses the application context, so the manager holds that context and not this activity. Each
     * call replaces the previous manager.
     */
    private void initBackupManager(GoogleSignInAccount account) {
        backupManager = new BackupManager(getApplicationContext(), account);
    }

    /**
     * Signed in: builds backupManager, shows the email in place of the login label and shows both
     * layouts, hiding backup and delete again in start-screen mode. Signed out: hides both layouts
     * and shows the login text. backupManager is left as it was.
     */
    private void refreshSignInState() {
        final GoogleSignInAccount signInAccount = getSignedInAccount();
        if(signInAccount != null) {
            initBackupManager(signInAccount);
            loginTextView.setText(signInAccount.getEmail());
            backupLayout.setVisibility(View.VISIBLE);
            logoutLayout.setVisibility(View.VISIBLE);
            if(fromStartScreen) {
                backupTextView.setVisibility(View.GONE);
                deleteBackupTextView.setVisibility(View.GONE);
            }
        } else {
            backupLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
            loginTextView.setText(getString(R.string.login));
        }
    }

    /**
     * Request code 0 is the sign-in started by signIn. On RESULT_OK the returned account is
     * applied the same way refreshSignInState applies it, but here there is no scope check. Any
     * other result code returns early and leaves the screen unchanged. Other request codes skip
     * the switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {

            case 0: // Check Sign In
                switch(resultCode) {
                    case Activity.RESULT_OK:
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                        // isSuccessful is read without waiting for the task. getResult is called
                        // only after it returns true, because getResult throws on a task that did
                        // not succeed.
                        boolean success = task.isSuccessful();
                        if(success) {
                            initBackupManager(task.getResult());
                            loginTextView.setText(task.getResult().getEmail());
                            backupLayout.setVisibility(View.VISIBLE);
                            logoutLayout.setVisibility(View.VISIBLE);
                            if(fromStartScreen) {
                                backupTextView.setVisibility(View.GONE);
                                deleteBackupTextView.setVisibility(View.GONE);
                            }
                        } else {
                            // A failed sign-in hides the actions but leaves the login label and
                            // any earlier backupManager untouched.
                            backupLayout.setVisibility(View.GONE);
                            logoutLayout.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        return;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by SignOutDialog. It asks the client to sign out and then immediately redraws the
     * screen from getSignedInAccount.
     */
    void signOut() {
        signInClient.signOut();
        refreshSignInState();
    }

    /**
     * If a suitably scoped account is already cached, only backupManager is rebuilt and the screen
     * is not changed. Otherwise the sign-in flow starts, and its result comes back in
     * onActivityResult with request code 0.
     */
    protected void signIn() {
        GoogleSignInAccount signedInAccount = getSignedInAccount();

        if(signedInAccount != null) {
            initBackupManager(signedInAccount);
        } else {
            startActivityForResult(signInClient.getSignInIntent(), 0);
        }
    }

    /**
     * Asks the user to confirm a restore and shows the fetched backup date. Confirming hands off
     * to RestoreConfirmListener. Cancelling calls deleteLocalBackup on a new BackupManager.
     */
    public static class RestoreBackupDialog extends DialogFragment {

        public static RestoreBackupDialog newInstance(
                GoogleSignInAccount account,
                Date modifiedDate,
                boolean fromStartScreen)
        {
            RestoreBackupDialog dialogFragment = new RestoreBackupDialog();
            Bundle args = new Bundle();
            // Everything travels in the arguments Bundle, so onCreateDialog reads it back under
            // the same three keys.
            args.putParcelable("google_account", account);
            args.putSerializable("modified_date", modifiedDate);
            args.putBoolean("from_start_screen", fromStartScreen);
            dialogFragment.setArguments(args);
            return dialogFragment;
        }

        /**
         * Dismissed as soon as the host pauses, so the dialog does not outlive the screen leaving
         * the foreground.
         */
        @Override
        public void onPause() {
            super.onPause();
            dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The account may be null if getSignedInAccount returned null when the dialog was
            // created; it is passed on unchecked.
            final GoogleSignInAccount account = getArguments().getParcelable("google_account");
            final Date modifiedDate = (Date)getArguments().getSerializable("modified_date");
            final boolean fromStartScreen
                    = getArguments().getBoolean("from_start_screen");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            return builder
                    .setTitle(getString(R.string.lastBackupDate)
                            +"\n"+ TimeUtils.formatDate(modifiedDate,"yyyy/MM/dd HH:mm:ss"))
                    .setMessage(getString(R.string.confirmRestoreData))
                    .setPositiveButton(getString(R.string.restoreData),
                            new RestoreConfirmListener(this, account, fromStartScreen)
                    )
                    .setNegativeButton(getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling still does work: it calls deleteLocalBackup with the
                            // dialog's account.
                            new BackupManager(getActivity(), account)
                                    .deleteLocalBackup();
                        }
                    })
                    .create();
        }
    }

    /**
     * Asks before signing out. The host is stored as context in onCreateDialog and cast to
     * BackupActivity when the user confirms, so this dialog works only when BackupActivity shows
     * it.
     */
    public static class SignOutDialog extends DialogFragment {

        private Context context;

        public SignOutDialog() {
            // Required empty public constructor
        }

        public static SignOutDialog newInstance() {
            return new SignOutDialog();
        }

        @Override
        public void onPause() {
            super.onPause();
            dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Captured here because the click handler runs later and needs the host to call
            // signOut.
            context = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            return builder
                    .setTitle(getString(R.string.logout))
                    .setMessage(getString(R.string.confirmLogout))
                    .setPositiveButton(getString(R.string.logout),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((BackupActivity)context).signOut();
                                }
                            })
                    .setNegativeButton(getString(R.string.dialogCancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do Nothing.
                                }
                            })
                    .create();
        }
    }

    /**
     * Shown by uploadBackup when a remote backup already exists. Overwrite runs
     * replaceRemoteBackup under a spinner; cancel calls deleteLocalBackup with the same account.
     */
    public static class UploadBackupDialog extends DialogFragment {

        private Context context;

        public static UploadBackupDialog newInstance(GoogleSignInAccount account){
            UploadBackupDialog dialogFragment = new UploadBackupDialog();
            Bundle args = new Bundle();
            args.putParcelable("google_account", account);
            dialogFragment.setArguments(args);
            return dialogFragment;
        }

        @Override
        public void onPause() {
            super.onPause();
            dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Kept in a field so the upload callbacks can still show toasts with it after the
            // click handler has returned.
            this.context = getActivity();
            final GoogleSignInAccount account = getArguments().getParcelable("google_account");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            return builder
                    .setTitle(getString(R.string.uploadBackup))
                    .setMessage(getString(R.string.confirmOverwriteBackup))
                    .setPositiveButton(getString(R.string.overwriteSavedData),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage(getString(R.string.uploading));
                                    progressDialog.setCancelable(false);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.show();

                                    // A new BackupManager is built from the stored account. The
                                    // spinner is dismissed whether the upload succeeds or fails.
                                    new BackupManager(getActivity(), account).replaceRemoteBackup(new BackupManager.Callback<Object>() {
                                                @Override
                                                public void onSuccess(Object result) {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(context,
                                                            context.getString(R.string.backupCompleted),
                                                            Toast.LENGTH_SHORT).show();
                                                }

                                                @Override
                                                public void onFailure(Exception e) {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(context,
                                                            context.getString(R.string.uploadError),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                }
                            })
                    .setNegativeButton(getString(R.string.dialogCancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new BackupManager(getActivity(), account).deleteLocalBackup();
                                }
                            })
                    .create();
        }
    }

    /**
     * Confirms deletion of the remote backups and runs deleteRemoteBackups under a spinner.
     * Cancelling does nothing.
     */
    public static class DeleteBackupDialog extends DialogFragment {

        private Context context;

        public static DeleteBackupDialog newInstance(GoogleSignInAccount account){
            DeleteBackupDialog dialogFragment = new DeleteBackupDialog();
            Bundle args = new Bundle();
            args.putParcelable("google_account", account);
            dialogFragment.setArguments(args);
            return dialogFragment;
        }

        @Override
        public void onPause() {
            super.onPause();
            dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Stored for the delete callbacks, which show their toasts after onClick has returned.
            this.context = getActivity();
            final GoogleSignInAccount account = getArguments().getParcelable("google_account");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            return builder
                    .setTitle(getString(R.string.deleteBackup))
                    .setMessage(getString(R.string.confirmDeleteBackup))
                    .setPositiveButton(getString(R.string.deleteBackup),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setMessage(getString(R.string.deleting));
                                    progressDialog.setCancelable(false);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.show();

                                    // deleteRemoteBackups is used here, while the upload dialog's
                                    // cancel button calls deleteLocalBackup.
                                    new BackupManager(getActivity(), account).deleteRemoteBackups(new BackupManager.Callback<Object>() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            progressDialog.dismiss();
                                            Toast.makeText(context,
                                                    context.getString(R.string.completed),
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onFailure(Exception e) {
                                            progressDialog.dismiss();
                                            Toast.makeText(context,
                                                    context.getString(R.string.deleteError),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            })
                    .setNegativeButton(getString(R.string.dialogCancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do Nothing.
                                }
                            })
                    .create();
        }
    }
}
