/*
 * Keeps a local Realm database and Firestore in step for the signed-in account. A one-shot sync
 * pulls remote changes into the realm and then pushes rows whose synced flag is false, while
 * snapshot listeners apply later remote changes and broadcast reload or logout intents. The sync
 * is a chain of task callbacks that pass one SyncCallback along: UserCheckListener,
 * SettingFetchListener and UserCreateListener lead into fetchBabies, and applyBabySnapshot,
 * fetchRecordsForBabies, fetchRecordPage, uploadLocalChanges and commitBatch follow in turn. A
 * static flag admits one sync at a time and is cleared when the wrapping callback reports success
 * or error. A cached last-sync row, taken from the server clock at the end, limits later fetches
 * to newer documents.
 */
package com.obnefen.milktime.manager;

import android.content.Context;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.Timestamp;
import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.SettingModel;
import com.obnefen.milktime.model.SyncEntity;
import com.obnefen.milktime.model.UserEntity;
import com.obnefen.milktime.module.AlarmScheduler;
import com.obnefen.milktime.module.PreferenceStore;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton that moves babies, records and settings between the local realm and the signed-in
 * user's documents under users/{uid}. A sync runs in this order: account check, user document,
 * settings, babies, record pages, then batched upload of unsynced local rows. Progress is reported
 * from 1 to 100 along the way.
 */
public class SyncManager {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static SyncManager instance = null;

    /**
     * Package-visible so UserCheckListener can create the user document through the same instance.
     */
    final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    /**
     * Main-thread realm used by every synchronous query and transaction here. UserCheckListener
     * reads it directly. The async transactions in the listeners get their own instance as a
     * parameter instead.
     */
    final Realm realm;

    /**
     * Preferences holding AppStatus: the selected baby and the settings updatedAt date that
     * SettingFetchListener compares with the user document.
     */
    final PreferenceStore appStatusStore;

    private final Context context;

    private final AlarmScheduler scheduler;

    /**
     * Count of unsynced records taken at startSync. commitBatch measures upload progress against
     * it.
     */
    private long initialUnsyncedCount;

    /**
     * Cached last-sync row. fetchBabies, UserCheckListener and updateServerTime set it, and
     * clearSyncEntity nulls it. While it is non-null, baby and record queries only ask for
     * documents whose updatedAt is after its date.
     */
    SyncEntity syncEntity;

    /**
     * Set by trySync for the whole chain. When true, fetchRecordPage ignores the cut-off and pulls
     * every record, although fetchBabies still applies it to babies.
     */
    private boolean ignoreLastSync;

    /**
     * Number of record-page queries whose results have not arrived yet. The upload phase waits
     * until it is back to 0.
     */
    private int pendingQueries;

    /**
     * One-shot listener that stores the server-confirmed serverTime as the last-sync date, then
     * removes itself.
     */
    private ListenerRegistration serverTimeListener;

    /**
     * Static, so it blocks a second sync whatever holds the reference. trySync sets it, and
     * SyncCallbackAdapter's onSuccess and onError clear it.
     */
    private static boolean syncRunning = false;

    /**
     * Listener on one baby's records collection, set up by listenForRecords.
     */
    private ListenerRegistration babiesListener;

    /**
     * Listener on the user document that detects its removal.
     */
    private ListenerRegistration userListener;

    /**
     * Listener on the babies collection.
     */
    private ListenerRegistration babyListener;

    /**
     * One-shot listener that copies the server-stamped updatedAt into AppStatus after
     * uploadSettings.
     */
    private ListenerRegistration updatedAtListener;

    /**
     * Listener on the settings document.
     */
    private ListenerRegistration settingListener;

    /**
     * Opens the default realm on the thread that first calls getInstance. A Realm instance can
     * only be used on the thread that opened it. Task callbacks added without an executor run on
     * the main thread, and they use this instance, so that first call is expected there.
     */
    private SyncManager(Context context) {
        // An empty builder gives Firestore's default settings.
        this.firestore.setFirestoreSettings(new FirebaseFirestoreSettings.Builder().build());

        this.realm = Realm.getDefaultInstance();
        this.appStatusStore = new PreferenceStore(context);
        this.context = context;
        this.scheduler = new AlarmScheduler(context);
    }

    /**
     * Reads users/{uid} once. A status that is 0 or missing leads to onSuccess. Any other value
     * leads to onError with AccountInvalidException, and a failed read passes the task's exception
     * on. getCurrentUser() is dereferenced directly; both callers, startListeners and trySync,
     * check isSignedIn first.
     */
    private void checkAccountStatus(SyncCallback callback) {
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        firestore.collection("users").document(userId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()){
                    long status = 0;
                    if (task.getResult().get("status") != null){
                        status = task.getResult().getLong("status");
                    }

                    if (status == 0){
                        if (callback != null){
                            callback.onSuccess();
                        }
                    } else{
                        if (callback != null){
                            callback.onError(new AccountInvalidException());
                        }
                    }
                } else {
                    if (callback != null){
                        callback.onError(task.getException());
                    }
                }
            }
        });
    }

    /**
     * Commits one upload batch. On success it marks the given baby, if any, and the listed records
     * synced in a single realm transaction. It then calls uploadLocalChanges again so the next
     * unsynced rows go out, unless record pages are still loading. The chain ends when a pass
     * finds nothing to write. A failed commit leaves every row unsynced and reports the task's
     * exception.
     */
    private void commitBatch(SyncCallback callback, UserEntity baby, WriteBatch batch, List<Entity> records){
        batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    try {
                        realm.beginTransaction();
                        if (baby != null) {
                            baby.setSynced(true);
                        }

                        Iterator<Entity> iterator = records.iterator();
                        while (iterator.hasNext()){
                            Entity entity = iterator.next();

                            entity.setSynced(true);
                        }

                        realm.commitTransaction();

                        // While record pages are still loading, the callback of the last empty
                        // page starts the upload instead.
                        if (pendingQueries <= 0) {
                            uploadLocalChanges(callback);
                        }

                        if (callback != null) {
                            // Share of the rows that were unsynced at sync start and are synced
                            // now. With 40 at the start and 10 left, (40 − 10) / 40 = 0.75, and
                            // progress becomes (int)(50 + 0.75 × 50) = 87.
                            double progressProcess = ((double) (initialUnsyncedCount - countUnsyncedEntities()) / initialUnsyncedCount);
                            // A value not above 0 is replaced by 1, which reports 100. This covers
                            // NaN from a start count of 0, and 0 or less when no fewer rows are
                            // unsynced than at the start.
                            if (!(progressProcess > 0)) {
                                progressProcess = 1;
                            }
                            int progressInit = 50;
                            int progressMax = 100;

                            int progress = (int) (progressInit + progressProcess * (progressMax - progressInit));

                            callback.onProgress(progress);
                        }
                    } catch (Exception e) {
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(task.getException());
                    }
                }
            }
        });
    }

    /**
     * Replaces any earlier babies listener and replays each document change into the realm in a
     * background transaction. It broadcasts reload_user_action once that transaction commits.
     * Status 1 removes a local baby together with its records. An unchanged updatedAt skips the
     * document, and other stored babies are overwritten by copyBabyFields. A baby not yet stored
     * is inserted only when its status is 0, so a deleted one is never recreated.
     */
    private void listenForBabies() {
        if (babyListener != null){
            babyListener.remove();
        }

        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        babyListener = firestore.collection("users").document(userId)
                .collection("babies")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException error) {
                        // A failed listen or a null snapshot leaves the realm as it is.
                        if (error != null || snapshot == null) return;

                        // The transaction runs off the main thread. Its Realm parameter shadows
                        // the field, so only that instance is touched inside.
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {

                                for (com.google.firebase.firestore.DocumentChange change : snapshot.getDocumentChanges()) {
                                    switch (change.getType()) {
                                        case ADDED:
                                        case MODIFIED:
                                            long status = 0;
                                            if (change.getDocument().get("status") != null) {
                                                status = change.getDocument().getLong("status").longValue();
                                            }

                                            UserEntity b = realm.where(UserEntity.class)
                                                    .equalTo("userId", change.getDocument().getString("userId"))
                                                    .findFirst();

                                            if (b != null) {
                                                if (status == 1) {
                                                    // Its local records go with it, as in the fetch.
                                                    for (Entity e : realm.where(Entity.class).equalTo("userId", b.getUserId()).findAll()) {
                                                        e.deleteFromRealm();
                                                    }
                                                    b.deleteFromRealm();
                                                } else {
                                                    Timestamp updatedAt = change.getDocument().getTimestamp("updatedAt");

                                                    // Equal timestamps mean the local copy already holds
                                                    // this version of the document.
                                                    if (updatedAt != null && b.getUpdatedAt() != null &&
                                                            b.getUpdatedAt().equals(updatedAt.toDate())) {
                                                        continue;
                                                    }

                                                    copyBabyFields(change.getDocument(), b);
                                                }
                                            } else {
                                                if (status == 0) {
                                                    // The synced flag is forced to true so
                                                    // uploadLocalChanges does not send the document
                                                    // back.
                                                    UserEntity baby = change.getDocument().toObject(UserEntity.class);
                                                    baby.setSynced(true);

                                                    realm.insert(baby);
                                                }
                                            }
                                            // continue moves to the next change. Without it,
                                            // control would fall through into REMOVED and delete
                                            // the baby just written.
                                            continue;
                                        case REMOVED:
                                            // REMOVED drops the local baby and all records
                                            // carrying its userId, found by the userId stored in
                                            // the removed document.
                                            RealmObject result = realm.where(UserEntity.class)
                                                    .equalTo("userId", change.getDocument().getString("userId"))
                                                    .findFirst();
                                            if (result != null) {
                                                for (Entity e : realm.where(Entity.class).equalTo("userId", change.getDocument().getString("userId")).findAll()) {
                                                    e.deleteFromRealm();
                                                }
                                                result.deleteFromRealm();
                                            }
                                            continue;
                                        default:
                                    }
                                }
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                Intent intent = new Intent("reload_user_action");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        });
                    }
                });
    }

    /**
     * Creates the single instance under the class lock and keeps the application context, so the
     * singleton holds no activity. Later calls ignore their context argument.
     */
    public static synchronized SyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new SyncManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Unsynced records of one baby, matched on the record's userId field.
     */
    private List<Entity> findUnsyncedEntities(String babyId) {
        return realm.where(Entity.class)
                .equalTo("isSynced", false)
                .equalTo("userId", babyId)
                .findAll();
    }

    /**
     * Counts unsynced records across all babies. Unsynced babies are not included.
     */
    private long countUnsyncedEntities() {
        return realm.where(Entity.class)
                .equalTo("isSynced", false)
                .count();
    }

    /**
     * Lists every baby document, without the last-sync filter. It then starts one record-page
     * chain per baby. The chains run side by side, and the upload starts once the last of them
     * ends. With no baby documents it goes straight to uploadLocalChanges.
     */
    private void fetchRecordsForBabies(SyncCallback callback) {
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        firestore.collection("users").document(userId)
                .collection("babies")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (callback != null) {
                                callback.onProgress(20);
                            }

                            try {
                                // Progress 30 is reported as soon as the page queries have been
                                // started, not when they finish.
                                if (task.getResult().size() > 0) {
                                    for (DocumentSnapshot babySnapShot : task.getResult()) {
                                        fetchRecordPage(babySnapShot, null, callback);
                                    }

                                    if (callback != null) {
                                        callback.onProgress(30);
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onProgress(40);
                                    }

                                    uploadLocalChanges(callback);
                                }
                            } catch (Exception e) {
                                if (realm.isInTransaction()) {
                                    realm.cancelTransaction();
                                }
                                if (callback != null) {
                                    callback.onError(e);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(task.getException());
                            }
                        }
                    }
                });
    }

    /**
     * Applies each change of users/{uid}/setting/setting to the preferences through
     * SettingModel.saveDisplayUnit. A missing document maps to null and is ignored.
     */
    private void listenForSettings() {
        if (settingListener != null){
            settingListener.remove();
        }

        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        settingListener = firestore.collection("users").document(userId)
                .collection("setting").document("setting")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException error) {
                        if (error != null || snapshot == null) return;
                        SettingModel model = snapshot.toObject(SettingModel.class);

                        if (model != null) {
                            SettingModel.saveDisplayUnit(model, appStatusStore);
                        }
                    }
                });
    }

    /**
     * Listens to the records of the baby document named by babyId and replays changes into the
     * realm with the same status rules as listenForBabies. Only one record listener exists at a
     * time, so a call for another baby replaces it. After each committed batch, scheduleAlarm is
     * called with 0, 2 and 5, and reload_action is broadcast.
     */
    private void listenForRecords(String babyId) {
        if (babiesListener != null){
            babiesListener.remove();
        }

        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        com.google.firebase.firestore.Query query = firestore.collection("users").document(userId)
                .collection("babies").document(babyId)
                .collection("records");

        // With a cached last-sync row, even the first snapshot only holds records updated after
        // that date.
        if (syncEntity != null){
            query = query.whereGreaterThan("updatedAt", new Timestamp(syncEntity.getLastSyncedDate()));
        }

        this.babiesListener = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException error) {
                if (error != null || snapshot == null) return;

                // As in listenForBabies, the parameter realm belongs to the background
                // transaction.
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (com.google.firebase.firestore.DocumentChange change : snapshot.getDocumentChanges()) {
                            switch (change.getType()) {
                                case ADDED:
                                case MODIFIED:
                                    long status = 0;
                                    if (change.getDocument().get("status") != null) {
                                        status = change.getDocument().getLong("status").longValue();
                                    }

                                    Entity localRecord = realm.where(Entity.class)
                                            .equalTo("id", change.getDocument().getString("id"))
                                            .findFirst();

                                    if (localRecord != null) {
                                        // Same status rules as for babies: 1 removes the local
                                        // record, and only 0 creates one.
                                        if (status == 1) {
                                            localRecord.deleteFromRealm();
                                        } else {
                                            Timestamp updatedAt = change.getDocument().getTimestamp("updatedAt");

                                            // An equal updatedAt means this version is already
                                            // stored, so copyRecordFields is skipped.
                                            if (updatedAt != null && localRecord.getUpdatedAt() != null &&
                                                    localRecord.getUpdatedAt().equals(updatedAt.toDate())) {
                                                continue;
                                            }

                                            copyRecordFields(change.getDocument(), localRecord);
                                        }
                                    } else {
                                        if (status == 0) {
                                            Entity baby = change.getDocument().toObject(Entity.class);
                                            baby.setSynced(true);

                                            realm.insert(baby);
                                        }
                                    }
                                    break;
                                case REMOVED:
                                    // REMOVED deletes only the record itself, looked up by its id
                                    // field.
                                    RealmObject result = realm.where(Entity.class)
                                            .equalTo("id", change.getDocument().getString("id"))
                                            .findFirst();

                                    if (result != null) {
                                        result.deleteFromRealm();
                                    }
                                    break;
                            }
                        }
                    }
                }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // onSuccess runs back on the thread that started the async
                                // transaction. That is why the field realm, not the transaction's
                                // instance, is passed here.
                                scheduler.scheduleAlarm(0, null, false, realm);
                                scheduler.scheduleAlarm(2, null, false, realm);
                                scheduler.scheduleAlarm(5, null, false, realm);

                                Intent intent = new Intent("reload_action");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        });
            }
        });
    }

    /**
     * Counts every record row, synced or not. updateTotalRecordCount writes this number to the
     * user document.
     */
    private long countAllEntities(){
        return realm.where(Entity.class).count();
    }

    /**
     * Watches users/{uid} and broadcasts logout_action when the server reports the document gone.
     * Snapshots with pending local writes and snapshots showing the document are both ignored.
     * Only a server-confirmed absence triggers the broadcast.
     */
    private void listenForLogout() {
        if (userListener != null){
            userListener.remove();
        }

        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        userListener = firestore.collection("users").document(userId)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException error) {
                        if (error != null || snapshot == null) return;

                        if (snapshot.getMetadata().hasPendingWrites() || snapshot.exists()) return;

                        Intent intent = new Intent("logout_action");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                });
    }

    /**
     * Removes these keys, which the bean conversion of a copied entity can produce next to its
     * data, and the local synced flag, so none of them is written to a document.
     */
    private void removeRealmFields(Map<String, Object> map) {
        map.remove("realm");
        map.remove("managed");
        map.remove("loaded");
        map.remove("valid");
        map.remove("synced");
    }

    /**
     * Deletes the last-sync row and clears the field. The next fetchBabies, fetchRecordPage and
     * listenForRecords then query without an updatedAt bound and pull every document again.
     */
    public void clearSyncEntity() {
        realm.beginTransaction();

        this.syncEntity = realm.where(SyncEntity.class).findFirst();
        if (this.syncEntity != null) {
            this.syncEntity.deleteFromRealm();
            this.syncEntity = null;
        }

        realm.commitTransaction();
    }

    /**
     * Failures are swallowed and the caller gets no signal. When the realm step throws, the
     * preferences and alarms are left untouched.
     */
    public void clearLocalData() {
        // realm.deleteAll removes objects of every class at once: babies, records and the
        // last-sync row.
        try {
            realm.beginTransaction();
            realm.deleteAll();
            realm.commitTransaction();

            // clear the selected baby from prefs
            AppStatus appStatus = appStatusStore.getAppStatus();
            // Empty values let applyBabySnapshot select the first fetched baby on the next sync,
            // since TextUtils.isEmpty treats "" as unset.
            appStatus.setUserId("");
            appStatus.setUserName("");
            appStatusStore.saveAppStatus(appStatus);

            // cancel alarms
            scheduler.cancelAll();
        } catch (Exception e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * Calls the deleteBabyData HTTPS callable with a single babyId entry and relays the task's
     * outcome. The local realm is not changed here. A signed-out caller returns at once and gets
     * no callback.
     */
    public void deleteBabyData(String babyId, SyncCallback callback){
        if (!isSignedIn()) return;

        Map<String, Object> data = new HashMap<>();
        data.put("babyId", babyId);

        com.google.firebase.functions.FirebaseFunctions.getInstance()
                .getHttpsCallable("deleteBabyData")
                .call(data)
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()){
                            if (callback != null){
                                callback.onSuccess();
                            }
                        } else {
                            if (callback != null){
                                callback.onError(task.getException());
                            }
                        }
                    }
                });
    }

    /**
     * Reads the row from the realm rather than the cached field. Returns null while no row exists,
     * and updateServerTime is what creates one.
     */
    public Date getLastSyncedDate(){
        SyncEntity syncEntity = realm.where(SyncEntity.class).findFirst();

        return syncEntity == null ? null : syncEntity.getLastSyncedDate();
    }

    /**
     * First link of the sync chain. It reports 1, fixes the baseline for commitBatch's progress,
     * then reads users/{uid} and hands the result to UserCheckListener. That listener creates the
     * document or compares settings, and both paths lead to fetchBabies.
     */
    public void startSync(boolean fullSync, SyncCallback callback) {
        if (callback != null) {
            callback.onProgress(1);
        }

        // Counted before anything is fetched. Records inserted by the download are already marked
        // synced, so they do not change the baseline.
        this.initialUnsyncedCount = countUnsyncedEntities();   // count unsynced entities

        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        firestore.collection("users")
                .document(userId)
                .get().addOnCompleteListener(new UserCheckListener(this, callback, fullSync, userId));
    }

    /**
     * Loads baby documents and passes them to applyBabySnapshot. When a sync row exists, only
     * documents updated after its date are loaded. The cached syncEntity is refreshed here, and
     * fetchRecordPage reads it later, so babies and records use the same cut-off. ignoreLastSync
     * has no effect on this query.
     */
    public void fetchBabies(SyncCallback callback) {
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        com.google.firebase.firestore.Query query = firestore.collection("users").document(userId)
                .collection("babies");

        // check the last synced date
        this.syncEntity = realm.where(SyncEntity.class).findFirst();

        if (this.syncEntity != null) {
            // whereGreaterThan returns a new query, so the filter applies only to this call chain
            // and leaves query unchanged.
            query.whereGreaterThan("updatedAt", new Timestamp(syncEntity.getLastSyncedDate()))
                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            applyBabySnapshot(task, callback);
                        }
                    });
        } else {
            query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    applyBabySnapshot(task, callback);
                }
            });
        }
    }

    /**
     * Calls onSuccess when at least one baby document exists. An empty collection calls
     * onError(null), so a null exception means no babies, while a failed read passes the real
     * exception.
     */
    public void checkHasBabies(SyncCallback callback) {
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        firestore.collection("users").document(userId)
                .collection("babies")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().size() > 0) {
                                if (callback != null){
                                    callback.onSuccess();
                                }
                            } else {
                                if (callback != null){
                                    callback.onError(null);
                                }
                            }
                        } else {
                            if (callback != null){
                                callback.onError(task.getException());
                            }
                        }
                    }
                });
    }

    public boolean isSignedIn(){
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * Removes each registered listener and nulls its field, so the next listen call registers a
     * fresh one. Fields that are already null are skipped, which makes repeated calls harmless.
     */
    public void stopListeners() {
        if (this.babiesListener != null){
            this.babiesListener.remove();
            this.babiesListener = null;
        }

        if (this.serverTimeListener != null){
            this.serverTimeListener.remove();
            this.serverTimeListener = null;
        }

        if (this.updatedAtListener != null){
            this.updatedAtListener.remove();
            this.updatedAtListener = null;
        }

        if (this.userListener != null){
            this.userListener.remove();
            this.userListener = null;
        }

        if (this.babyListener != null){
            this.babyListener.remove();
            this.babyListener = null;
        }

        if (this.settingListener != null){
            this.settingListener.remove();
            this.settingListener = null;
        }
    }

    /**
     * Registers the four live listeners once the account check passes. It does nothing for an
     * empty id, a signed-out user or while a sync is running. currentUserId is passed to
     * listenForRecords as the baby document id.
     */
    public void startListeners(String currentUserId) {
        if (TextUtils.isEmpty(currentUserId)) return;

        if (!isSignedIn()) return;

        if (syncRunning) return;

        // All three methods are overridden without super, so this adapter never clears
        // syncRunning. A failed check ends quietly and registers no listeners.
        checkAccountStatus(new SyncCallbackAdapter(){
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onSuccess() {
                listenForRecords(currentUserId);
                listenForBabies();
                listenForSettings();
                listenForLogout();
            }

            @Override
            public void onError(Exception ex) {

            }
        });
    }

    /**
     * Regular sync: record pages keep the last-sync cut-off.
     */
    public synchronized boolean sync(boolean fullSync, SyncCallback callback){
        return trySync(fullSync, false, callback);
    }

    /**
     * Returns true when a sync was started, not when it finished. False means a sync is already
     * running or nobody is signed in. The outcome arrives through the callback. The method lock
     * makes the check-and-set of the static flag atomic. The flag is cleared later, from done's
     * onSuccess or onError.
     */
    public synchronized boolean trySync(boolean fullSync, boolean ignoreLastSync, SyncCallback callback){
        if (syncRunning) return false;

        if (!isSignedIn()) return false;

        syncRunning = true;

        // Stored in a field because fetchRecordPage reads it several callbacks later.
        this.ignoreLastSync = ignoreLastSync;

        // Ends the sync for any kind of caller's callback: the adapter releases syncRunning.
        final SyncCallback done = new SyncCallbackAdapter() {
            @Override
            public void onProgress(int progress) {
                if (callback != null) callback.onProgress(progress);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);
                if (callback != null) callback.onError(ex);
            }
        };

        // This adapter's onSuccess does not call super, so syncRunning stays set while the sync
        // runs. Its onError goes through done, which clears the flag.
        checkAccountStatus(new SyncCallbackAdapter(){
            @Override
            public void onError(Exception ex) {
                done.onError(ex);
            }

            @Override
            public void onSuccess() {
                // Live listeners are removed before syncing, and startListeners declines to add
                // new ones until syncRunning is cleared.
                stopListeners();
                startSync(fullSync, done);
            }

            @Override
            public void onProgress(int progress) {

            }
        });

        return true;
    }

    /**
     * Writes one baby to users/{uid}/babies/{userId} with a plain set, which replaces the whole
     * document, from a map of a detached copy. On success it marks the local baby synced and calls
     * onSuccess. If the baby has vanished or is already synced by then, no callback is made. A
     * signed-out caller also gets no callback.
     */
    public void uploadBaby(UserEntity baby, SyncCallback callback) {
        if (!isSignedIn()) return;

        ObjectMapper mapper = new ObjectMapper();
        // Dates are turned into text by Jackson with this disabled. createdAt, birthDay and
        // updatedAt are then replaced below by Firestore values.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // copyFromRealm yields an unmanaged copy, which Jackson converts as a plain object.
        Map<String, Object> map = mapper.convertValue(realm.copyFromRealm(baby), Map.class);
        if (baby.getCreatedAt() == null){
            map.put("createdAt", FieldValue.serverTimestamp());
        } else {
            map.put("createdAt", new Timestamp(baby.getCreatedAt()));
        }
        // birthDay is expected to be set, because new Timestamp(Date) reads the date it is given.
        map.put("birthDay", new Timestamp(baby.getBirthDay()));
        // updatedAt always comes from the server clock. That keeps it comparable with the
        // server-taken cut-off that later fetches filter on.
        map.put("updatedAt", FieldValue.serverTimestamp());

        removeRealmFields(map);

        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String babyId = baby.getUserId();

        firestore.collection("users").document(userId)
                .collection("babies").document(baby.getUserId())
                .set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            try {
                                UserEntity b = realm.where(UserEntity.class)
                                        .equalTo("userId", babyId)
                                        .findFirst();

                                // The baby may have been deleted locally while the write was in
                                // flight, and then there is nothing to mark.
                                if (b == null) return;

                                if (b.isSynced()) return;

                                realm.beginTransaction();
                                b.setSynced(true);
                                realm.commitTransaction();

                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } catch (Exception e) {
                                if (realm.isInTransaction()) {
                                    realm.cancelTransaction();
                                }
                                if (callback != null) {
                                    callback.onError(e);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(task.getException());
                            }
                        }
                    }
                });
    }

    /**
     * Writes one record under its baby's records collection with a plain set, replacing the
     * document. Only success is handled. A failed write leaves the record unsynced, so
     * uploadLocalChanges sends it during the next sync.
     */
    public void uploadRecord(Entity record) {
        if (!isSignedIn()) return;

        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        Map<String, Object> map = mapper.convertValue(realm.copyFromRealm(record), Map.class);
        if (record.getCreatedAt() == null){
            map.put("createdAt", FieldValue.serverTimestamp());
        } else {
            map.put("createdAt", new Timestamp(record.getCreatedAt()));
        }
        map.put("updatedAt", FieldValue.serverTimestamp());
        map.put("startTime", new Timestamp(record.getStartTime()));
        map.put("endTime", new Timestamp(record.getEndTime()));
        map.put("status", record.getStatus());
        map.put("unit", record.getUnit());

        removeRealmFields(map);

        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The id is captured now so the lookup after the write does not depend on the managed
        // object passed in.
        String recordId = record.realmGet$id();

        firestore.collection("users").document(userId)
                .collection("babies").document(record.getUserId())
                .collection("records").document(record.realmGet$id())
                .set(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        try {
                            Entity localRecord = realm.where(Entity.class)
                                    .equalTo("id", recordId)
                                    .findFirst();

                            if (localRecord == null) return;

                            if (localRecord.isSynced()) return;

                            realm.beginTransaction();
                            localRecord.setSynced(true);
                            realm.commitTransaction();
                        } catch (Exception e) {
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                        }
                    }
                });
    }

    /**
     * Writes settings built from preferences to users/{uid}/setting/setting. With updateTimestamp
     * it also stamps users/{uid}.updatedAt with server time and waits for the confirmed value,
     * which it stores as AppStatus.updatedAt. SettingFetchListener later compares that date with
     * the document's updatedAt to decide whether to pull or push settings. Without a signed-in
     * user it does nothing.
     */
    public void uploadSettings(boolean updateTimestamp) {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;

        String userId = user.getUid();

        SettingModel settingModel = SettingModel.createInstance(context, appStatusStore);

        firestore.collection("users").document(userId)
                .collection("setting").document("setting")
                .set(settingModel)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // false writes the settings alone and leaves both timestamps
                            // unchanged.
                            if (!updateTimestamp) {
                                return;
                            }

                            if (updatedAtListener != null){
                                updatedAtListener.remove();
                            }

                            Map<String, Object> userData = new HashMap<>();
                            userData.put("updatedAt", FieldValue.serverTimestamp());

                            com.google.firebase.firestore.DocumentReference documentRef = firestore.collection("users")
                                    .document(userId);

                            // The update is not awaited. The snapshot listener below receives its
                            // result.
                            documentRef.update(userData);

                            updatedAtListener = documentRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
                                @Override
                                public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException error) {
                                    if (error != null || snapshot == null) return;

                                    // Until the server confirms, a pending serverTimestamp reads
                                    // as null by default, so only the server's value is stored.
                                    if (snapshot.getMetadata().hasPendingWrites()) return;

                                    Timestamp updatedAt = snapshot.getTimestamp("updatedAt");

                                    if (updatedAt != null) {
                                        Date newDate = updatedAt.toDate();

                                        AppStatus appStatus = appStatusStore.getAppStatus();
                                        appStatus.setUpdatedAt(newDate);
                                        appStatusStore.saveAppStatus(appStatus);
                                        // One-shot: the listener is removed once a date has been
                                        // saved.
                                        updatedAtListener.remove();
                                        updatedAtListener = null;
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Applies one page of record documents in a single realm transaction and returns true once it
     * commits. Stored records: status 1 deletes, an equal updatedAt skips, and anything else is
     * overwritten by copyRecordFields. Unknown records are collected and inserted together only
     * when their status is 0. On failure the transaction is cancelled, the callback gets the
     * error, and false ends that baby's paging.
     */
    private boolean applyRecordSnapshot(Task<QuerySnapshot> task, SyncCallback callback){
        if (task.isSuccessful()) {

            try {
                Log.d("debug",  "snapshot count: " + task.getResult().size());

                realm.beginTransaction();

                List<Entity> records = new ArrayList<>();

                for (DocumentSnapshot documentSnapshot : task.getResult()) {
                    long status = 0;
                    if (documentSnapshot.get("status") != null) {
                        status = documentSnapshot.getLong("status").longValue();
                    }

                    Entity localRecord = realm.where(Entity.class)
                            .equalTo("id", documentSnapshot.getString("id"))
                            .findFirst();

                    if (localRecord != null) {
                        Date createdAt = localRecord.getCreatedAt();

                        if (status == 1) {
                            localRecord.deleteFromRealm();
                        } else {
                            // This runs before the updatedAt check, so a record skipped as
                            // unchanged still gains a missing createdAt.
                            if (createdAt == null) {
                                Timestamp dbCreatedAt = documentSnapshot.getTimestamp("createdAt");

                                if (dbCreatedAt != null) {
                                    localRecord.setCreatedAt(dbCreatedAt.toDate());
                                }
                            }

                            Timestamp updatedAt = documentSnapshot.getTimestamp("updatedAt");

                            if (updatedAt != null) {
                                if (localRecord.getUpdatedAt() != null && localRecord.getUpdatedAt().equals(updatedAt.toDate())) {
                                    continue;
                                }
                            }

                            copyRecordFields(documentSnapshot, localRecord);
                        }
                    } else {
                        if (status == 0) {
                            // Marked synced so the upload phase does not send the record back.
                            Entity record = documentSnapshot.toObject(Entity.class);
                            record.setSynced(true);

                            records.add(record);
                        }
                    }
                }

                // One bulk insert per page instead of one per document.
                realm.insert(records);
                realm.commitTransaction();

                return true;
            } catch (Exception e) {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                if (callback != null) {
                    callback.onError(e);
                }

                return false;
            }
        } else {
            if (callback != null){
                callback.onError(task.getException());
            }

            return false;
        }
    }

    /**
     * Applies fetched baby documents in one transaction, reporting 10 before and 15 after, then
     * calls fetchRecordsForBabies. Unlike listenForBabies, stored babies are overwritten here
     * whatever their updatedAt. Errors cancel the transaction, go to the callback and end the
     * chain.
     */
    private void applyBabySnapshot(Task<QuerySnapshot> task, SyncCallback callback){
        if (task.isSuccessful()) {
            try {
                if (callback != null) {
                    callback.onProgress(10);
                }

                realm.beginTransaction();

                List<UserEntity> newBabies = new ArrayList<>();
                for (DocumentSnapshot documentSnapshot : task.getResult()) {
                    long status = 0;
                    if (documentSnapshot.get("status") != null) {
                        status = documentSnapshot.getLong("status").longValue();
                    }

                    UserEntity b = realm.where(UserEntity.class)
                            .equalTo("userId", documentSnapshot.getString("userId"))
                            .findFirst();

                    if (b != null) {
                        Date createdAt = b.getCreatedAt();

                        if (status == 1) {
                            for (Entity e : realm.where(Entity.class)
                                    .equalTo("userId", b.getUserId())
                                    .findAll()) {
                                e.deleteFromRealm();
                            }

                            b.deleteFromRealm();
                        } else {
                            if (createdAt == null) {
                                Timestamp dbCreatedAt = documentSnapshot.getTimestamp("createdAt");
                                if (dbCreatedAt != null) {
                                    b.setCreatedAt(dbCreatedAt.toDate());
                                }
                            }

                            b.setName(documentSnapshot.getString("name"));
                            b.setMemo(documentSnapshot.getString("memo"));
                            // A missing gender is stored as 2, the same default used by
                            // copyBabyFields.
                            b.setGender(documentSnapshot.get("gender") == null ? 2 : documentSnapshot.getLong("gender").intValue());

                            Timestamp birthDay = documentSnapshot.getTimestamp("birthDay");

                            if (birthDay != null) {
                                b.setBirthDay(birthDay.toDate());
                            }

                            b.setOther(documentSnapshot.getString("other"));
                            b.setSynced(true);
                            b.setStatus(documentSnapshot.get("status") == null ? 0 : documentSnapshot.getLong("status").intValue());

                            Timestamp updatedAt = documentSnapshot.getTimestamp("updatedAt");

                            if (updatedAt != null) {
                                b.setUpdatedAt(updatedAt.toDate());
                            }
                        }
                    } else {
                        if (status == 0) {
                            UserEntity baby;

                            // A document without gender is built field by field so gender becomes
                            // 2. toObject would leave it at UserEntity's own default.
                            if (documentSnapshot.get("gender") == null){
                                baby = new UserEntity();
                                baby.setGender(2);
                                baby.setUserId(documentSnapshot.getString("userId"));
                                baby.setName(documentSnapshot.getString("name"));
                                baby.setMemo(documentSnapshot.getString("memo"));
                                baby.setBirthDay(documentSnapshot.getDate("birthDay"));
                                baby.setOther(documentSnapshot.getString("other"));
                                baby.setStatus(documentSnapshot.get("status") == null ? 0 : documentSnapshot.getLong("status").intValue());
                                baby.setCreatedAt(documentSnapshot.getDate("createdAt"));
                                baby.setUpdatedAt(documentSnapshot.getDate("updatedAt"));
                            } else {
                                baby = documentSnapshot.toObject(UserEntity.class);
                            }

                            baby.setSynced(true);
                            newBabies.add(baby);
                        }
                    }
                }

                realm.insert(newBabies);
                realm.commitTransaction();

                AppStatus appStatus = appStatusStore.getAppStatus();
                // When no baby is selected in preferences, the first newly inserted baby becomes
                // the selection with its name and birthday. Babies already stored are not
                // considered.
                if (newBabies.size() > 0 && TextUtils.isEmpty(appStatus.getUserId())) {
                    appStatus.setUserId(newBabies.get(0).getUserId());
                    appStatus.setUserName(newBabies.get(0).getName());
                    appStatus.setUserBirthDay(newBabies.get(0).getBirthDay());
                    appStatusStore.saveAppStatus(appStatus);
                }

                if (callback != null) {
                    callback.onProgress(15);
                }

                // Next link: the babies are stored, so their record pages can be fetched.
                fetchRecordsForBabies(callback);
            } catch (Exception e) {
                Log.e("debug", String.valueOf(e.getMessage()));
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                if (callback != null) {
                    callback.onError(e);
                }
            }
        } else {
            if (callback != null) {
                callback.onError(task.getException());
            }
        }
    }

    /**
     * Builds one WriteBatch from the first baby that has anything to send, meaning its own
     * document if unsynced plus its unsynced records, and hands it to commitBatch. commitBatch
     * calls back here after the commit, so passes repeat until one finds nothing. That final pass
     * ends the sync with progress 100, a new cut-off, the record total, a reload broadcast,
     * onSuccess and alarm rescheduling. Writes use merge, so fields absent from the map keep their
     * server values.
     */
    private void uploadLocalChanges(SyncCallback callback){
        try {
            final List<UserEntity> babies = realm.where(UserEntity.class).findAll();

            WriteBatch batch = firestore.batch();

            ObjectMapper mapper = new ObjectMapper();
            String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            int batchCount = 0;

            for (UserEntity baby : babies) {
                com.google.firebase.firestore.DocumentReference docRef = firestore.collection("users").document(userId)
                        .collection("babies").document(baby.getUserId());
                if (!baby.isSynced()) {
                    mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
                    Map<String, Object> map = mapper.convertValue(realm.copyFromRealm(baby), Map.class);
                    map.put("birthDay", new Timestamp(baby.getBirthDay()));

                    // A known creation time is kept, as uploadBaby keeps it.
                    map.put("createdAt", baby.getCreatedAt() == null ? FieldValue.serverTimestamp() : new Timestamp(baby.getCreatedAt()));
                    map.put("updatedAt", FieldValue.serverTimestamp());
                    removeRealmFields(map);

                    // A null or missing status is sent as 0, which the fetch and listeners accept
                    // when inserting.
                    if (!map.containsKey("status") || map.get("status") == null) {
                        map.put("status", 0);
                    }

                    batch.set(docRef, map, SetOptions.merge());

                    batchCount++;
                }

                List<Entity> records = findUnsyncedEntities(baby.getUserId());
                if (records == null && batchCount == 0) continue;

                List<Entity> unsyncedRecords = new ArrayList<>();

                for (Entity record : records) {
                    // A record without an id cannot name its document, so it is left unsynced.
                    if (TextUtils.isEmpty(record.realmGet$id())) continue;
                    com.google.firebase.firestore.DocumentReference childRef = docRef.collection("records")
                            .document(record.realmGet$id());

                    Map<String, Object> map = mapper.convertValue(realm.copyFromRealm(record), Map.class);
                    map.put("startTime", new Timestamp(record.getStartTime()));
                    map.put("endTime", new Timestamp(record.getEndTime()));
                    map.put("createdAt", record.getCreatedAt() == null ? FieldValue.serverTimestamp() : new Timestamp(record.getCreatedAt()));
                    map.put("updatedAt", FieldValue.serverTimestamp());
                    removeRealmFields(map);

                    if (!map.containsKey("status") || map.get("status") == null) {
                        map.put("status", 0);
                    }

                    // Missing amounts are sent as 0 so readers that unbox these fields find a
                    // number.
                    if (!map.containsKey("leftAmount") || map.get("leftAmount") == null) {
                        map.put("leftAmount", 0);
                    }

                    if (!map.containsKey("rightAmount") || map.get("rightAmount") == null) {
                        map.put("rightAmount", 0);
                    }

                    batch.set(childRef, map, SetOptions.merge());
                    unsyncedRecords.add(record);

                    // commit a full batch now; the rest is uploaded on the next pass
                    if (batchCount > 0 && batchCount >= 250) {
                        // The baby is passed as null here, so it stays unsynced and is written
                        // again on the next pass with its remaining records.
                        commitBatch(callback, null, batch, unsyncedRecords);

                        Log.d("debug", "inside batch count: " + batchCount);

                        return;
                    }

                    batchCount++;
                }

                Log.d("debug", "batch count: " + batchCount);

                // A baby with anything queued is committed alone. The return ends this pass, and
                // commitBatch continues with the next one.
                if (batchCount > 0) {
                    commitBatch(callback, baby, batch, records);
                    return;
                }
            }

            // The loop only gets here when every baby had nothing to send, which ends the sync.
            if (batchCount == 0) {
                if (callback != null) {
                    callback.onProgress(100);
                }

                // The cut-off is read from the server clock after all uploads, so the next
                // incremental fetch starts from this point.
                updateServerTime(null);
                updateTotalRecordCount();

                Intent intent = new Intent("reload_action");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                if (callback != null) {
                    // done's onSuccess clears syncRunning before the alarms are rescheduled.
                    callback.onSuccess();
                }

                scheduler.scheduleAlarm(0, null, false, realm);
                scheduler.scheduleAlarm(2, null, false, realm);
                scheduler.scheduleAlarm(5, null, false, realm);
            }
        } catch (Exception e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }

            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * Overwrites a local record with a document's fields. Every numeric field is unboxed directly,
     * so a document missing one makes getDouble or getLong return null and the unboxing throws. In
     * applyRecordSnapshot that cancels the whole page. Absent timestamps keep their local values,
     * and a missing status becomes 0.
     */
    private void copyRecordFields(DocumentSnapshot documentSnapshot, Entity entity){
        Timestamp startTime = documentSnapshot.getTimestamp("startTime");
        if (startTime != null) {
            entity.setStartTime(startTime.toDate());
        }

        Timestamp endTime = documentSnapshot.getTimestamp("endTime");
        if (endTime != null) {
            entity.setEndTime(endTime.toDate());
        }

        entity.setAmount(documentSnapshot.getDouble("amount").floatValue());
        entity.setLeftAmount(documentSnapshot.getDouble("leftAmount").floatValue());
        entity.setRightAmount(documentSnapshot.getDouble("rightAmount").floatValue());
        entity.setLeftTime(documentSnapshot.getLong("leftTime").intValue());
        entity.setMilkTime(documentSnapshot.getLong("milkTime").intValue());
        entity.setRightTime(documentSnapshot.getLong("rightTime").intValue());
        entity.setPooPeeType(documentSnapshot.getLong("pooPeeType").intValue());
        entity.setType(documentSnapshot.getLong("type").intValue());
        entity.setMemo(documentSnapshot.getString("memo"));
        entity.setRootBreastFeeding(documentSnapshot.getString("rootBreastFeeding"));
        entity.setUserId(documentSnapshot.getString("userId"));
        entity.setOther(documentSnapshot.getString("other"));
        entity.setHeight(documentSnapshot.getDouble("height").floatValue());
        entity.setWeight(documentSnapshot.getDouble("weight").floatValue());
        entity.setTemperature(documentSnapshot.getDouble("temperature").floatValue());
        entity.setUnit(documentSnapshot.getString("unit"));

        entity.setStatus(documentSnapshot.get("status") == null ? 0 : documentSnapshot.getLong("status").intValue());

        Timestamp updatedAt = documentSnapshot.getTimestamp("updatedAt");

        if (updatedAt != null) {
            entity.setUpdatedAt(updatedAt.toDate());
        }
    }

    /**
     * Overwrites a local baby with a document's fields. A missing gender becomes 2 and a missing
     * status 0. An absent birthDay or updatedAt keeps the local value.
     */
    private void copyBabyFields(DocumentSnapshot documentSnapshot, UserEntity entity){
        entity.setUserId(documentSnapshot.getString("userId"));
        entity.setName(documentSnapshot.getString("name"));
        entity.setMemo(documentSnapshot.getString("memo"));
        entity.setGender(documentSnapshot.get("gender") == null ? 2 : documentSnapshot.getLong("gender").intValue());

        Timestamp birthDay = documentSnapshot.getTimestamp("birthDay");

        if (birthDay != null) {
            entity.setBirthDay(birthDay.toDate());
        }

        entity.setOther(documentSnapshot.getString("other"));
        entity.setStatus(documentSnapshot.get("status") == null ? 0 : documentSnapshot.getLong("status").intValue());

        Timestamp updatedAt = documentSnapshot.getTimestamp("updatedAt");

        if (updatedAt != null) {
            entity.setUpdatedAt(updatedAt.toDate());
        }
    }

    /**
     * Fetches the records of one baby ordered by updatedAt, starting after last when given, then
     * calls itself with the last document of each non-empty page. No limit is set, so the first
     * query returns every matching record and the next one returns the empty page that ends the
     * chain. Unless ignoreLastSync is set, only records updated after the cached cut-off are asked
     * for.
     */
    private void fetchRecordPage(DocumentSnapshot babySnapshot, DocumentSnapshot last, SyncCallback callback) {

        com.google.firebase.firestore.Query query = babySnapshot.getReference()
                .collection("records")
                .orderBy("updatedAt");

        if (!ignoreLastSync && syncEntity != null){
            query = query.whereGreaterThan("updatedAt", new Timestamp(syncEntity.getLastSyncedDate()));
        }

        if (last != null) {
            query = query.startAfter(last);
        }

        // Counted before the query is sent, so the counter cannot reach 0 while any chain still
        // has a query outstanding.
        pendingQueries++;

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                // Decremented first. The recursive call below increments it again before this
                // callback returns.
                pendingQueries--;

                    if (task.isSuccessful()) {
                        if (task.getResult().size() > 0) {
                             // A failed apply has already reported its error. Returning here ends
                             // this baby's chain without starting the upload.
                             if (!applyRecordSnapshot(task, callback)) return;

                            // The last document of the page becomes the cursor for startAfter.
                            DocumentSnapshot lastNew = task.getResult().getDocuments().get(task.getResult().getDocuments().size() - 1);

                            fetchRecordPage(babySnapshot, lastNew, callback);
                        } else {
                            // An empty page ends this chain. For example, with two babies, the
                            // first empty page leaves the counter at 1 and waits. The second
                            // brings it to 0 and starts uploadLocalChanges.
                            if (pendingQueries <= 0) {
                                uploadLocalChanges(callback);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(task.getException());
                        }
                    }
                }

        });
    }

    /**
     * Writes a server timestamp to users/{uid}.serverTime and waits for the server-confirmed
     * value, which becomes the last-sync date. The row is created if missing. The listener removes
     * itself once the date is stored.
     */
    private void updateServerTime(SyncCallback callback) {
        if (!isSignedIn()){
            return;
        }

        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        com.google.firebase.firestore.DocumentReference docRef = firestore.collection("users")
                .document(userId);

        Map<String, Object> ts = new HashMap<>();
        ts.put("serverTime", FieldValue.serverTimestamp());

        // The update is not awaited. The listener below picks up its result.
        docRef.update(ts);

        if (serverTimeListener != null){
            serverTimeListener.remove();
        }

        serverTimeListener = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException error) {
                if (error != null || snapshot == null) return;

                // A pending serverTimestamp reads as null, so only confirmed snapshots can set the
                // date.
                if (snapshot.getMetadata().hasPendingWrites()) return;

                Timestamp tsDate = snapshot.getTimestamp("serverTime");
                if (tsDate != null) {
                    Date newDate = tsDate.toDate();

                    realm.beginTransaction();

                    syncEntity = realm.where(SyncEntity.class).findFirst();
                    if (syncEntity == null) {
                        syncEntity = realm.createObject(SyncEntity.class);
                    }

                    syncEntity.setLastSyncedDate(newDate);
                    realm.commitTransaction();

                    serverTimeListener.remove();
                    serverTimeListener = null;
                }

                if (callback != null){
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Writes the number of local record rows, synced or not, to users/{uid}.totalRecordCount. The
     * update is not awaited, and nothing is reported on failure.
     */
    private void updateTotalRecordCount(){
        if (!isSignedIn()){
            return;
        }

        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        com.google.firebase.firestore.DocumentReference docRef = firestore.collection("users")
                .document(userId);

        Map<String, Object> ts = new HashMap<>();
        ts.put("totalRecordCount", countAllEntities());

        docRef.update(ts);
    }

    /**
     * Progress values sent along the sync chain run from 1 to 100. onError can receive null, as
     * checkHasBabies sends for an empty babies collection.
     */
    public interface SyncCallback {
        void onSuccess();

        void onProgress(int processValue);

        void onError(Exception ex);
    }

    /**
     * Default callback whose onSuccess and onError clear the static syncRunning flag. Subclasses
     * meant to end a sync call super, as trySync's done does. Those that must leave a running sync
     * alone override these methods without super.
     */
    public static class SyncCallbackAdapter implements SyncCallback{

        @Override
        public void onProgress(int processValue) {

        }

        @Override
        public void onSuccess() {
            syncRunning = false;
        }

        @Override
        public void onError(Exception ex) {
            syncRunning = false;
        }
    }

    /**
     * Reported by UserCheckListener when a full sync finds no user document while a last-sync row
     * exists locally. It is a non-static inner class, so it is created through an instance, as
     * syncManager.new AuthException().
     */
    public class AuthException extends Exception{

    }

    /**
     * Reported by checkAccountStatus when the user document's status is anything but 0.
     */
    public class AccountInvalidException extends Exception{

    }
}
