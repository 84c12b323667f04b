package com.obnefen.milktime.manager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.Timestamp;
import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.model.SettingModel;

import java.util.Date;

/**
 * Settings step of a sync for an existing user. It decides whether local or remote settings win,
 * then continues with fetchBabies after every successful read.
 */
class SettingFetchListener implements OnCompleteListener<DocumentSnapshot> {

    final UserCheckListener checkListener;

    final DocumentSnapshot snapshot;

    SettingFetchListener(UserCheckListener checkListener, DocumentSnapshot snapshot) {
        this.checkListener = checkListener;
        this.snapshot = snapshot;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            if (checkListener.callback != null) {
                checkListener.callback.onProgress(5);
            }

            AppStatus appStatus = checkListener.syncManager.appStatusStore.getAppStatus();
            Timestamp firestoreUpdatedAt = snapshot.getTimestamp("updatedAt");

            Date firestoreDate = null;
            if (firestoreUpdatedAt != null) {
                firestoreDate = firestoreUpdatedAt.toDate();
            }

            // If local settings are older than the user document's updatedAt, the remote settings
            // are applied, or the local ones uploaded when the settings document gives nothing. If
            // they are not older, or the user document has no updatedAt, the local settings are
            // uploaded. With no local timestamp, remote settings are applied when present.
            if (appStatus.getUpdatedAt() != null && firestoreDate != null &&
                    appStatus.getUpdatedAt().compareTo(firestoreDate)
                            < 0) {
                SettingModel firestoreStatus = task.getResult().toObject(SettingModel.class);

                if (firestoreStatus != null) {
                    SettingModel.saveDisplayUnit(firestoreStatus, checkListener.syncManager.appStatusStore);
                } else {
                    checkListener.syncManager.uploadSettings(true);
                }
            } else if (appStatus.getUpdatedAt() != null) {
                checkListener.syncManager.uploadSettings(true);
            } else {
                SettingModel settings = task.getResult().toObject(SettingModel.class);

                if (settings != null) {
                    SettingModel.saveDisplayUnit(settings, checkListener.syncManager.appStatusStore);
                }
            }

            checkListener.syncManager.fetchBabies(checkListener.callback);
        } else {
            if (checkListener.callback != null) {
                checkListener.callback.onError(task.getException());
            }
        }
    }
}
