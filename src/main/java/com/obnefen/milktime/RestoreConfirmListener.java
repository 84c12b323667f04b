/*
 * Handles the restore dialog's confirm button. It shows a non-cancelable spinner in the dialog's
 * activity, then calls restoreBackup on a new BackupManager for the stored account.
 * RestoreCallback receives the result, along with this listener and the spinner.
 */
package com.obnefen.milktime;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.obnefen.milktime.manager.BackupManager;

class RestoreConfirmListener implements DialogInterface.OnClickListener {
    final GoogleSignInAccount account;
    final BackupActivity.RestoreBackupDialog restoreDialog;
    /**
     * Passed through to RestoreCallback, which uses it to decide whether to finish the host after
     * a successful restore.
     */
    final boolean fromStartScreen;

    RestoreConfirmListener(
            BackupActivity.RestoreBackupDialog restoreDialog,
            GoogleSignInAccount account,
            boolean fromStartScreen) {
        this.restoreDialog = restoreDialog;
        this.account = account;
        this.fromStartScreen = fromStartScreen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final ProgressDialog progressDialog = new ProgressDialog(restoreDialog.getActivity());
        progressDialog.setMessage(restoreDialog.getString(R.string.restoring));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        new BackupManager(restoreDialog.getActivity(), account)
                .restoreBackup(new RestoreCallback(this, progressDialog));
    }
}
