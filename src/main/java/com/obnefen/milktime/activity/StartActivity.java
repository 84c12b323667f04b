/*
 * Start screen with four ways into the app: Google sign-in followed by a full sync, restoring a
 * backup, starting without an account, and opening the terms or privacy pages. onCreate wires the
 * buttons and, as its last step, gets the SyncManager singleton and clears its sync entity. Button
 * handlers can only run after that, so syncManager is always set when they need it. Sign-in
 * results come back to onActivityResult under request code 9001 and the user info screen under
 * 9003; a successful path finishes this screen. progressDialog is shared between the sync
 * callbacks and onDestroy.
 */
package com.obnefen.milktime.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.obnefen.milktime.BackupActivity;
import com.obnefen.milktime.R;
import com.obnefen.milktime.UserInfoActivity;
import com.obnefen.milktime.manager.AdConsentManager;
import com.obnefen.milktime.manager.SyncManager;
import com.obnefen.milktime.module.ExternalIntentFactory;
import com.obnefen.milktime.utils.DpUtils;

import java.util.Arrays;
import java.util.List;

public class StartActivity extends AppCompatActivity {

  private TextView newAccountButton;
  private TextView restoreBackupButton;
  private TextView startWithoutAccountButton;
  private TextView termsOfUseButton;
  private TextView privacyPolicyButton;

  /**
   * Created only after a successful sign-in; kept in a field so onDestroy can dismiss it if the
   * screen ends while the spinner is still showing.
   */
  private ProgressDialog progressDialog;
  private SyncManager syncManager;

  private void openUrl(String url) {
    Intent intent = new ExternalIntentFactory().createUrlIntent(url);
    startActivity(intent);
  }

  /**
   * Google is the only provider and Smart Lock is off. The terms and privacy URLs match the ones
   * the text buttons open. The result arrives in onActivityResult with code 9001.
   */
  private void startSignIn() {
    List<AuthUI.IdpConfig> providers =
      Arrays.asList(
        new AuthUI.IdpConfig.GoogleBuilder().build()
      );

    startActivityForResult(
      AuthUI.getInstance()
        .createSignInIntentBuilder()
        .setLogo(R.drawable.app_icon)
        .setAvailableProviders(providers)
        .setIsSmartLockEnabled(false)
        .setTheme(R.style.AppTheme)
        .setPrivacyPolicyUrl(getString(R.string.privacyPolicyURL))
        .setTosUrl(getString(R.string.termsOfUseURL))
        .build(),
      9001);
  }

  /**
   * When already signed in, sign-in starts only from the completion listener. It runs after the
   * AuthUI task ends and only if the task's check passes; otherwise an error is shown.
   */
  private void startLogin() {
    if (!syncManager.isSignedIn()) {
      startSignIn();
    } else {
      // 一度ログアウトする
      AuthUI.getInstance().signOut(this).addOnCompleteListener(new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
          if (task.isSuccessful()) {
            startSignIn();
          } else {
            Toast.makeText(StartActivity.this, getString(R.string.commonError), Toast.LENGTH_SHORT).show();
          }
        }
      });
    }
  }

  /**
   * Empty userId and a zero userCount are sent. A RESULT_OK from that screen under code 9003
   * finishes this one.
   */
  private void startUserInfo() {
    Intent userInfoIntent = new Intent(getApplication(), UserInfoActivity.class);
    userInfoIntent.putExtra("userId", "");
    userInfoIntent.putExtra("userCount", 0);
    startActivityForResult(userInfoIntent, 9003);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The response is read before resultCode is checked, but only the failure branch uses it.
    // FirebaseUI gives a null response when the user backs out, so backing out shows no toast.
    if (requestCode == 9001) {
      IdpResponse response = IdpResponse.fromResultIntent(data);
      if (resultCode == RESULT_OK) {
        // If FirebaseUI reports OK but the manager does not see a signed-in user, nothing happens
        // and the screen stays open.
        if (syncManager.isSignedIn()) {
          progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.syncing));
          // Not cancelable, so the user cannot act on the screen while sync(true, ...) is running.
          progressDialog.setCancelable(false);
          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progressDialog.show();

          syncManager.sync(true, new SyncManager.SyncCallback() {
            @Override
            public void onSuccess() {
              Intent intent = new Intent();
              // Both onSuccess and onError set RESULT_OK, so the caller sees success whether the
              // sync restored data or fell back to the user info screen.
              setResult(RESULT_OK, intent);
              finish();
            }

            @Override
            public void onProgress(int p) {}

            @Override
            public void onError(Exception e) {
              Intent intent = new Intent();
              setResult(RESULT_OK, intent);
              // Dismissed here before the user info screen opens. onSuccess does not dismiss it
              // and relies on finish() leading to onDestroy.
              progressDialog.dismiss();

              // 復元失敗の場合、新規ユーザー作成をする
              startUserInfo();
            }
          });
        }
      } else {
        if (response != null) {
          // Only the no-network error gets a message; any other failure leaves the screen without
          // feedback.
          if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
            Toast.makeText(this, getString(R.string.downloadError), Toast.LENGTH_SHORT).show();
          }
        }
      }
    } else if (requestCode == 9003) {
      // Returning without OK, for example by pressing back, keeps this screen open so another
      // option can be chosen.
      if (resultCode == RESULT_OK) {
        finish();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_start);

    AdConsentManager adConsentManager = new AdConsentManager(this);
    adConsentManager.requestConsentUpdate();

    // One rounded background with radius 6.0 is built once and shared by the three main buttons.
    Drawable drawable = DpUtils.createRoundedDrawable(this, 6.0,
      ContextCompat.getColor(this, com.obnefen.milktime.R.color.colorBf)
    );

    newAccountButton = findViewById(R.id.new_account_button);
    newAccountButton.setBackground(drawable);
    newAccountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startLogin();
      }
    });

    restoreBackupButton = findViewById(R.id.restore_backup_button);
    restoreBackupButton.setBackground(drawable);
    restoreBackupButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // BackupActivity is started under request code 9002, which onActivityResult has no branch
        // for, so its result is not acted on here. The extra tells BackupActivity it was opened
        // from this screen.
        finish();
        // The sign-out task is not awaited, and its result is ignored.
        AuthUI.getInstance().signOut(StartActivity.this);
        Intent backupIntent = new Intent(getApplication(), BackupActivity.class);
        backupIntent.putExtra("from_start_screen", true);
        startActivityForResult(backupIntent, 9002);
      }
    });

    startWithoutAccountButton = findViewById(R.id.start_without_account_button);
    startWithoutAccountButton.setBackground(drawable);
    startWithoutAccountButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
        AuthUI.getInstance().signOut(StartActivity.this);
        // The same fire-and-forget sign-out is used before opening the user info screen.
        startUserInfo();
      }
    });

    termsOfUseButton = findViewById(R.id.terms_of_use_button);
    termsOfUseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openUrl(getString(R.string.termsOfUseURL));
      }
    });
    privacyPolicyButton = findViewById(R.id.privacy_policy_button);
    privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openUrl(getString(R.string.privacyPolicyURL));
      }
    });

    syncManager = SyncManager.getInstance(getApplicationContext());
    // Runs each time the start screen is created, before any sign-in or sync can begin.
    syncManager.clearSyncEntity();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Guards against dismissing a dialog that was never created or is already closed.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }
}
