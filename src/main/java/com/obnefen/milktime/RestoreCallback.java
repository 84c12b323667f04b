/*
 * Finishes a confirmed restore. Each outcome dismisses the spinner that RestoreConfirmListener
 * created and shows a toast, using the restore dialog's activity and strings. After success, a
 * restore started from the start screen also finishes the host activity.
 */
package com.obnefen.milktime;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.obnefen.milktime.manager.BackupManager;

class RestoreCallback implements BackupManager.Callback<Object> {
    final ProgressDialog progressDialog;
    final RestoreConfirmListener listener;

    /**
     * Both values come from RestoreConfirmListener.onClick. The listener also supplies the dialog
     * and the start-screen flag read in onSuccess.
     */
    RestoreCallback(
            RestoreConfirmListener listener,
            ProgressDialog progressDialog) {
        this.listener = listener;
        this.progressDialog = progressDialog;
    }
    @Override
    public void onSuccess(Object result) {
        progressDialog.dismiss();
        Toast.makeText(listener.restoreDialog.getActivity(),
                listener.restoreDialog.getString(R.string.completed),
                Toast.LENGTH_SHORT).show();
        // Only start-screen restores close the host, and only while the dialog still returns a
        // non-null value from getActivity().
        if(listener.fromStartScreen &&
                listener.restoreDialog.getActivity() != null) {
            listener.restoreDialog.getActivity().finish();
        }
    }
    @Override
    public void onFailure(Exception e) {
        progressDialog.dismiss();
        Toast.makeText(listener.restoreDialog.getActivity(),
                listener.restoreDialog.getString(R.string.restoreError),
                Toast.LENGTH_SHORT).show();
    }
}
