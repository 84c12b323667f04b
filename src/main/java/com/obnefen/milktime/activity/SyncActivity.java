/*
 * Settings screen for the cloud-sync account. It shows the signed-in email and the last sync time,
 * and shows or hides the sync, logout and delete-account rows according to sign-in state. Sign-in
 * goes through FirebaseUI with Google under code 9001; on success the rows appear and startSync
 * runs SyncManager.sync behind a horizontal progress dialog, then restarts listeners for the
 * stored user id. Logout goes through LogoutConfirmDialog, whose positive button calls
 * reauthenticate. That method signs out, stops listeners, clears local data and returns to
 * MainActivity. The view fields set in onCreate are updated later by these callbacks.
 */
package com.obnefen.milktime.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.obnefen.milktime.BaseActivity;
import com.obnefen.milktime.MainActivity;
import com.obnefen.milktime.R;
import com.obnefen.milktime.manager.SyncManager;
import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.module.TimeUtils;

import java.util.Collections;

public class SyncActivity extends BaseActivity {

  private TextView loginTextView;
  private TextView logoutTextView;
  private TextView syncTextView;
  private TextView deleteAccountTextView;
  private LinearLayout syncLayout;
  private LinearLayout logoutLayout;
  private LinearLayout deleteAccountLayout;
  private TextView lastSyncTextView;
  private TextView backupRecommendTextView;

  private SyncManager syncManager;
  /**
   * Supplies the user id that startListeners receives after a successful sync.
   */
  private PreferenceStore appStatusProvider;

  /**
   * The positive button casts the hosting activity to SyncActivity, so this dialog works only when
   * shown from this screen.
   */
  public static class LogoutConfirmDialog extends DialogFragment {
    private Context context;

    public static LogoutConfirmDialog newInstance() {
      return new LogoutConfirmDialog();
    }

    /**
     * Dismissing on pause means the dialog never outlives the screen going to the background or
     * being recreated.
     */
    @Override
    public void onPause() {
      super.onPause();
      dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Saved here so the positive button's handler can reach the hosting activity later.
      context = getActivity();
      return new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.logout))
        .setMessage(getString(R.string.confirmLogout))
        .setPositiveButton(getString(R.string.logout),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int whichButton) {
              ((SyncActivity)context).reauthenticate();
            }
          })
        .setNegativeButton(getString(R.string.dialogCancel),
          new DialogInterface.OnClickListener() {
            // Cancel does nothing beyond the dialog's default dismissal.
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
          }
        )
        .create();
    }
  }

  /**
   * Signs out through AuthUI. On success it resets the rows to the signed-out state, stops sync
   * listeners, wipes local data and opens MainActivity. If sign-out fails, nothing changes and no
   * message is shown. startSync also calls this on an AuthException.
   */
  private void reauthenticate() {
    AuthUI.getInstance().signOut(this)
       .addOnCompleteListener(new OnCompleteListener<Void>() {
         @Override
         public void onComplete(Task<Void> task) {
           if (task.isSuccessful()) {
             loginTextView.setText(getString(R.string.login));
             syncLayout.setVisibility(View.GONE);
             logoutLayout.setVisibility(View.GONE);
             deleteAccountLayout.setVisibility(View.GONE);
             backupRecommendTextView.setText(getString(R.string.backupRecommendForSync));
             syncManager.stopListeners();
             syncManager.clearLocalData();

             Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
             // CLEAR_TOP removes the activities above an existing MainActivity in the task, so
             // this screen is closed as well.
             mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             startActivity(mainIntent);
           }
         }
       });
  }

  /**
   * Shows empty text when no sync has happened yet; otherwise it shows the label followed by the
   * date in yyyy/MM/dd HH:mm form. getLastSyncedDate is called twice.
   */
  private void updateLastSyncText() {
    lastSyncTextView.setText(syncManager.getLastSyncedDate() == null ? "" :
        getString(R.string.lastSynchronized) + ": " + TimeUtils.formatDate(syncManager.getLastSyncedDate(), "yyyy/MM/dd HH:mm"));
  }

  /**
   * Same Google-only setup as the start screen, but without a logo or theme.
   */
  private void startFirebaseLogin() {
    startActivityForResult(
      AuthUI.getInstance()
        .createSignInIntentBuilder()
        .setAvailableProviders(Collections.singletonList(new AuthUI.IdpConfig.GoogleBuilder().build()))
        .setIsSmartLockEnabled(false)
        .setPrivacyPolicyUrl(getString(R.string.privacyPolicyURL))
        .setTosUrl(getString(R.string.termsOfUseURL))
        .build(),
      9001);
  }

  /**
   * Returns silently when not signed in.
   */
  private void startSync() {
    if (!syncManager.isSignedIn()) {
      return;
    }

    final ProgressDialog dialog = new ProgressDialog(this);
    dialog.setMessage(getString(R.string.syncing));
    dialog.setCancelable(false);
    // Horizontal style because onProgress passes p to setProgress. ProgressDialog's default
    // maximum is 100, so p is shown on a 0–100 scale.
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.show();

    if (!syncManager.sync(true, new SyncManager.SyncCallbackAdapter() {
      @Override
      public void onSuccess() {
        super.onSuccess();
        dialog.dismiss();
        Toast.makeText(SyncActivity.this, getString(R.string.syncCompleted), Toast.LENGTH_SHORT).show();

        updateLastSyncText();

        // After success, listeners restart for the user id stored in preferences.
        AppStatus status = appStatusProvider.getAppStatus();
        syncManager.startListeners(status.getUserId());
      }

      @Override
      public void onProgress(int p) {
        super.onProgress(p);
        dialog.setProgress(p);
      }

      @Override
      public void onError(Exception e) {
        super.onError(e);
        dialog.dismiss();
        // An AuthException signs the user out through reauthenticate, an AccountInvalidException
        // shows a fixed message, and any other error shows the generic one.
        if (e instanceof SyncManager.AuthException) {
          reauthenticate();
        } else if (e instanceof SyncManager.AccountInvalidException) {
          Toast.makeText(SyncActivity.this, "このアカウントは停止されています。", Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(SyncActivity.this, getString(R.string.commonError), Toast.LENGTH_SHORT).show();
        }
      }
    })) {
      // When sync returns false, the dialog shown just above would stay up, since otherwise only
      // the callbacks dismiss it, so it is closed here.
      dialog.dismiss();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 9001) {
      IdpResponse response = IdpResponse.fromResultIntent(data);
      if (resultCode == RESULT_OK) {
        // On success the login row shows the account email and the backup hint is cleared before
        // syncing starts.
        loginTextView.setText(response.getEmail());
        syncLayout.setVisibility(View.VISIBLE);
        logoutLayout.setVisibility(View.VISIBLE);
        deleteAccountLayout.setVisibility(View.VISIBLE);
        backupRecommendTextView.setText("");

        startSync();
      } else {
        // On failure or cancel, only the sync and logout rows are hidden; the delete-account row
        // keeps its current visibility.
        syncLayout.setVisibility(View.GONE);
        logoutLayout.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sync);

    syncManager = SyncManager.getInstance(this.getApplicationContext());
    appStatusProvider = new PreferenceStore(this);

    loginTextView = findViewById(R.id.login_text_view);
    logoutTextView = findViewById(R.id.logout_text_view);
    syncTextView = findViewById(R.id.sync_text_view);
    syncLayout = findViewById(R.id.sync_layout);
    logoutLayout = findViewById(R.id.logout_layout);
    deleteAccountLayout = findViewById(R.id.delete_account_layout);
    lastSyncTextView = findViewById(R.id.last_sync_text_view);
    deleteAccountTextView = findViewById(R.id.delete_account_text_view);
    backupRecommendTextView = findViewById(R.id.backup_recommend_text_view);

    loginTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps are ignored while signed in. Otherwise any leftover FirebaseUI session is signed
        // out first, and sign-in opens only if that sign-out succeeded.
        if (syncManager.isSignedIn()) {
          return;
        }
        AuthUI.getInstance().signOut(SyncActivity.this)
           .addOnCompleteListener(new OnCompleteListener<Void>() {
             @Override
             public void onComplete(Task<Void> task) {
               if (task.isSuccessful()) {
                 startFirebaseLogin();
               }
             }
           });
      }
    });
    logoutTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tap only shows the confirmation; the actual sign-out happens in reauthenticate
        // through the dialog's positive button.
        LogoutConfirmDialog.newInstance()
          .show(getSupportFragmentManager(), "logout_dialog");
      }
    });
    syncTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startSync();
      }
    });

    FirebaseAuth auth = FirebaseAuth.getInstance();
    // Used only in the signed-in branch, to show the email.
    FirebaseUser user = auth.getCurrentUser();

    // The initial row states match the signed-out reset in reauthenticate and the signed-in state
    // set in onActivityResult.
    if (!syncManager.isSignedIn()) {
      syncLayout.setVisibility(View.GONE);
      logoutLayout.setVisibility(View.GONE);
      deleteAccountLayout.setVisibility(View.GONE);
      backupRecommendTextView.setText(getString(R.string.backupRecommendForSync));
    } else {
      loginTextView.setText(user.getEmail());
      syncLayout.setVisibility(View.VISIBLE);
      logoutLayout.setVisibility(View.VISIBLE);
      deleteAccountLayout.setVisibility(View.VISIBLE);
      backupRecommendTextView.setText("");
    }

    updateLastSyncText();

    deleteAccountTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the delete confirmation without waiting for a result.
        Intent intent = new Intent(SyncActivity.this, ConfirmDeleteAccountActivity.class);
        startActivity(intent);
      }
    });

    ActionBar actionbar = getSupportActionBar();
    if (actionbar != null) {
      actionbar.setTitle(getString(R.string.settingMenuSync));
    }
  }
}
