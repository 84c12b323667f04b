/*
 * Handles the read of users/{uid} that SyncManager.startSync sends. An existing document leads to
 * the settings document, which goes to SettingFetchListener. A missing one is created with email,
 * uid and server timestamps and passed to UserCreateListener. Both paths end in fetchBabies, and
 * the fields carry the manager and callback to those listeners.
 */
package com.obnefen.milktime.manager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.obnefen.milktime.model.SyncEntity;

import java.util.HashMap;
import java.util.Map;

class UserCheckListener implements OnCompleteListener<DocumentSnapshot> {

    final SyncManager.SyncCallback callback;

    final boolean fullSync;

    final String userId;

    final SyncManager syncManager;

    UserCheckListener(SyncManager syncManager, SyncManager.SyncCallback callback, boolean fullSync, String userId) {
        this.syncManager = syncManager;
        this.callback = callback;
        this.fullSync = fullSync;
        this.userId = userId;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            DocumentSnapshot doc = task.getResult();

            if (doc.exists()) {
                doc.getReference().collection("setting").document("setting").get().addOnCompleteListener(new SettingFetchListener(this, doc));
            } else {
                // In a full sync, a missing user document together with a local last-sync row ends
                // the sync with AuthException. Without a callback the return is not reached, and
                // the document is created anyway.
                if (fullSync) {
                    syncManager.syncEntity = syncManager.realm.where(SyncEntity.class).findFirst();

                    if (syncManager.syncEntity != null) {
                        if (callback != null) {
                            callback.onError(syncManager.new AuthException());

                            return;
                        }
                    }
                }

                // insert new user to the realm
                Map<String, Object> userData = new HashMap<>();
                userData.put("email", FirebaseAuth.getInstance().getCurrentUser().getEmail());
                userData.put("uid", userId);
                userData.put("createdAt", FieldValue.serverTimestamp());
                userData.put("updatedAt", FieldValue.serverTimestamp());

                // set creates the document. UserCreateListener decides from its outcome whether
                // the chain continues.
                syncManager.firestore.collection("users").document(userId).set(userData)
                        .addOnCompleteListener(new UserCreateListener(this));
            }
        } else {
            if (callback != null) {
                callback.onError(task.getException());
            }
        }
    }
}
