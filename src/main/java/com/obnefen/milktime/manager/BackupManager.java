/*
 * Backs up the app's Realm records and settings as one JSON file, staged locally under the app's
 * files directory and mirrored in the Drive app-data folder. To back up, exportBackup writes the
 * staging file, then replaceRemoteBackup deletes the remote copies, uploads the staging file and
 * removes it. To restore, fetchBackupDate downloads the first listed remote copy into the same
 * staging path and reports its modified time, then restoreBackup replaces all Realm data from it,
 * saves the settings and broadcasts a reload. Each Drive call runs on a new thread behind a Play
 * services Task, and results reach callers through Callback.
 */
package com.obnefen.milktime.manager;

import android.content.Context;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obnefen.milktime.model.BackupModel;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.SettingModel;
import com.obnefen.milktime.model.UserEntity;
import com.obnefen.milktime.module.PreferenceStore;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Date;

public class BackupManager {
    private final PreferenceStore settings;
    private final Context context;
    /**
     * Built once per account in the constructor and shared by every background thread this class
     * starts.
     */
    private final Drive drive;
    private final String backupDir;
    private final String backupFile;

    public BackupManager(Context context, GoogleSignInAccount signInAccount) {
        this.context = context;
        // The drive.appdata scope only reaches the hidden app-data folder, which is why listing
        // and upload both name appDataFolder.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
        credential.setSelectedAccount(signInAccount.getAccount());
        this.drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName("Milk Time")
                .setRootUrl(context.getSharedPreferences("drive", Context.MODE_PRIVATE).getString("root_url", Drive.DEFAULT_ROOT_URL))
                .build();
        this.backupDir = context.getFilesDir().getPath() + "/backup";
        // Staging path used by export, download, upload and restore alike, so these steps must run
        // one after another to avoid overwriting each other's file.
        this.backupFile = context.getFilesDir().getPath() + "/backup/milktime_backup.json";
        this.settings = new PreferenceStore(context);
    }

    /**
     * Streams the remote file's content into the staging file and completes with that file's Drive
     * modified time; the caller must create the backup directory first or FileOutputStream fails.
     */
    private Task<Date> downloadBackupFile(File file) {
        TaskCompletionSource<Date> completionSource = new TaskCompletionSource<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reading line by line writes every line ending back as "\n" and always adds a
                // final newline, so the copy can differ from the remote bytes only in line
                // endings.
                try (InputStream is = drive.files().get(file.getId()).executeMediaAsInputStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                     BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(backupFile)))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        writer.append(line).append("\n");
                    }
                    // getModifiedTime is only present because listBackupFiles asks for
                    // modifiedTime; if it were absent the NullPointerException lands in the catch
                    // below and fails the task.
                    completionSource.setResult(new Date(file.getModifiedTime().getValue()));
                } catch (Exception ex) {
                    completionSource.setException(ex);
                }
            }
        });
        thread.start();
        return completionSource.getTask();
    }

    public static String readFile(String path) throws IOException {
        java.io.File file = new java.io.File(path);
        try (FileInputStream fis = new FileInputStream(file)) {
            return readStream(fis);
        }
    }
    /**
     * Lines are joined with "\n", so "a\r\nb" comes back as "a\nb\n"; the reader is closed in
     * finally, which also closes the passed stream.
     */
    public static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            if (reader != null)
                reader.close();
        }
        return sb.toString();
    }

    /**
     * Matches by exact file name, so any number of copies from earlier uploads can be listed.
     */
    private Task<FileList> listBackupFiles() {
        TaskCompletionSource<FileList> completionSource = new TaskCompletionSource<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileList result = drive.files().list()
                            .setSpaces("appDataFolder")
                            .setQ(String.format("name = '%s'", "milktime_backup.json"))
                            .setFields("files(id, name, modifiedTime)")
                            .setPageSize(10)
                            .execute();
                    completionSource.setResult(result);
                } catch (IOException ex) {
                    completionSource.setException(ex);
                }
            }
        });
        thread.start();
        return completionSource.getTask();
    }

    /**
     * Deletes the listed files on Drive, one request each.
     */
    private Task<Void> deleteFiles(FileList fileList) {
        TaskCompletionSource<Void> completionSource = new TaskCompletionSource<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (File file : fileList.getFiles()) {
                        drive.files().delete(file.getId()).execute();
                    }
                    // A failed delete stops the loop and fails the task, while files already
                    // deleted before it stay deleted.
                    completionSource.setResult(null);
                } catch (IOException ex) {
                    completionSource.setException(ex);
                }
            }
        });
        thread.start();
        return completionSource.getTask();
    }

    /**
     * Replaces the staging file's whole content each call; mkdir makes only the final backup
     * folder, which works because getFilesDir already exists.
     */
    private void writeBackupFile(String contents) throws IOException {
        OutputStream os = null;
        try {
            java.io.File directory = new java.io.File(backupDir);
            if (!directory.exists()) {
                directory.mkdir();
            }
            os = new FileOutputStream(backupFile);
            // getBytes uses the platform default charset, which on Android is UTF-8.
            os.write(contents.getBytes());
        } finally {
            if (os != null)
                os.close();
        }
    }

    /**
     * Uploads the local staging file. create always adds a new Drive file, so replaceRemoteBackup
     * deletes the old ones first; fetchBackupDate reads whichever is listed first.
     */
    private Task<String> uploadBackupFile() {
        TaskCompletionSource<String> completionSource = new TaskCompletionSource<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File metadata = new File();
                    metadata.setName("milktime_backup.json");
                    metadata.setParents(Collections.singletonList("appDataFolder"));

                    java.io.File fileContent = new java.io.File(backupFile);
                    FileContent mediaContent = new FileContent("application/json", fileContent);

                    // Only the id field is requested, and it becomes the task's result.
                    File file = drive.files().create(metadata, mediaContent)
                                      .setFields("id")
                                      .execute();
                    completionSource.setResult(file.getId());
                } catch (IOException ex) {
                    completionSource.setException(ex);
                }
            }
        });
        thread.start();
        return completionSource.getTask();
    }

    /**
     * Runs synchronously on the calling thread and reports through callback before returning; it
     * only writes the local staging file and touches nothing on Drive.
     */
    public void exportBackup(Callback<Object> callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            RealmResults<Entity> entity = realm.where(Entity.class).findAll();
            RealmResults<UserEntity> user = realm.where(UserEntity.class).findAll();
            // left/right amounts are kept in "other" and read back on restore
            for (Entity e : entity) {
                // Example: amounts 60.0 and 40.5 store "60.0,40.5" in other; records with both
                // amounts at zero keep their existing other value.
                if (e.getLeftAmount() > 0 || e.getRightAmount() > 0) {
                    e.setOther(String.format("%s,%s", e.getLeftAmount(), e.getRightAmount()));
                }
            }
            // The other values are committed to Realm itself, so the live records keep the encoded
            // amounts after export.
            realm.commitTransaction();

            SettingModel setting = SettingModel.createInstance(context, settings);

            BackupModel backup = new BackupModel();
            // copyFromRealm detaches the results so Gson serializes plain objects after the
            // transaction is over.
            backup.setEntity(realm.copyFromRealm(entity));
            backup.setUser(realm.copyFromRealm(user));
            backup.setSetting(setting);

            Gson g = new GsonBuilder()
                                        .setPrettyPrinting()
                                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ")
                                        .create();
            String contents = g.toJson(backup);

            writeBackupFile(contents);

            if (callback != null)
                callback.onSuccess(null);
        } catch (Exception e) {
            if (callback != null)
                callback.onFailure(e);
            // Cancelling undoes uncommitted other changes; once commitTransaction has run,
            // isInTransaction is false and those changes remain.
            if (realm.isInTransaction())
                realm.cancelTransaction();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (realm != null)
                realm.close();
        }
    }

    /**
     * Reports true when at least one backup file is listed; a null file list counts as none.
     */
    public void hasBackup(Callback<Boolean> callback) {
        listBackupFiles()
            .addOnSuccessListener(new OnSuccessListener<FileList>() {
            @Override
            public void onSuccess(FileList fileList) {
                if (callback != null)
                    callback.onSuccess(fileList.getFiles() != null && !fileList.getFiles().isEmpty());
            }
        })
            .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null)
                    callback.onFailure(e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    /**
     * Despite returning a date, this also downloads the backup into the staging file, which
     * restoreBackup later reads.
     */
    public void fetchBackupDate(Callback<Date> callback) {
        listBackupFiles()
            .addOnSuccessListener(new OnSuccessListener<FileList>() {
            @Override
            public void onSuccess(FileList fileList) {
                // An empty result calls onFailure with a null exception, so callers must treat
                // null as "no backup" rather than dereferencing it.
                if (fileList.getFiles() == null || fileList.getFiles().isEmpty()) {
                    // no backup
                    if (callback != null)
                        callback.onFailure(null);
                    return;
                }
                // The first entry is used with no ordering requested, so when several copies exist
                // which one is restored depends on the order Drive returns.
                File firstFile = fileList.getFiles().get(0);
                // Creates the staging folder before the download opens its FileOutputStream there.
                new java.io.File(context.getFilesDir().getPath() + "/backup").mkdirs();
                downloadBackupFile(firstFile)
                    .addOnSuccessListener(new OnSuccessListener<Date>() {
                    @Override
                    public void onSuccess(Date date) {
                        if (callback != null)
                            callback.onSuccess(date);
                    }
                })
                    .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null)
                            callback.onFailure(e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
            }
        })
            .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null)
                    callback.onFailure(e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    public void deleteLocalBackup() {
        java.io.File file = new java.io.File(backupFile);
        file.delete();
    }

    /**
     * Lists then deletes in two background steps; success with an empty list still reports
     * onSuccess.
     */
    public void deleteRemoteBackups(Callback<Object> callback) {
        listBackupFiles()
            .addOnSuccessListener(new OnSuccessListener<FileList>() {
            @Override
            public void onSuccess(FileList fileList) {
                deleteFiles(fileList)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        if (callback != null)
                            callback.onSuccess(null);
                    }
                })
                    .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null)
                            callback.onFailure(e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
            }
        })
            .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (callback != null)
                    callback.onFailure(e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    /**
     * Runs synchronously and expects fetchBackupDate to have downloaded the staging file first; a
     * missing file throws from readFile and lands in the catch.
     */
    public void restoreBackup(Callback<Object> callback) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            // deleteAll happens inside the same transaction as the inserts, so any failure before
            // commit rolls it back and the old data survives.
            realm.deleteAll();

            Gson g = new GsonBuilder()
                    .setPrettyPrinting()
                    .setDateFormat("yyyy-MM-dd'T'kk:mm:ssZZZ")
                    .create();

            String backupJsonString = BackupManager.readFile(backupFile);
            BackupModel backup = g.fromJson(backupJsonString, BackupModel.class);

            for (Entity e : backup.getEntity()) {
                // restore left/right amounts stored as "left,right" in the other field
                if (e.getOther() != null && !e.getOther().isEmpty()) {
                    String[] divided = e.getOther().split(",");
                    if (divided.length == 2) {
                        // Amounts already present in the JSON win; other is read only for fields
                        // still zero, e.g. "60.0,40.5" fills left 60.0 and right 40.5.
                        if (e.getLeftAmount() == 0)
                            e.setLeftAmount(Float.parseFloat(divided[0]));
                        if (e.getRightAmount() == 0)
                            e.setRightAmount(Float.parseFloat(divided[1]));
                    }
                }
                // Marking every restored record unsynced makes them count as not yet synced,
                // whatever they held in the backup.
                e.setSynced(false);
            }
            for (UserEntity u : backup.getUser()) {
                u.setSynced(false);
            }

            realm.insert(backup.getEntity());
            realm.insert(backup.getUser());
            realm.commitTransaction();

            SettingModel setting = backup.getSetting();
            // The user matching the stored settings' userId supplies the birthday saved with the
            // settings, or null when that user is not in the backup.
            UserEntity me = realm.where(UserEntity.class).equalTo("userId", setting.getUserId()).findFirst();
            SettingModel.saveInstance(setting, settings, me != null ? me.getBirthDay() : null);

            if (callback != null)
                callback.onSuccess(null);

            Intent reload = new Intent("reload_action");
            // Sent only after the callback, telling listeners of "reload_action" to refresh from
            // the restored data.
            LocalBroadcastManager.getInstance(context).sendBroadcast(reload);
        } catch (Exception e) {
            if (callback != null)
                callback.onFailure(e);
            FirebaseCrashlytics.getInstance().recordException(e);
            if (realm.isInTransaction())
                realm.cancelTransaction();
        } finally {
            if (realm != null)
                realm.close();
            // The staging file is removed whether restore succeeded or failed, so a retry needs a
            // fresh download.
            deleteLocalBackup();
        }
    }

    /**
     * Removes all listed remote copies before uploading, so at the end there is normally one
     * remote backup; an upload failure after the delete leaves none on Drive.
     */
    public void replaceRemoteBackup(Callback<Object> callback) {
        deleteRemoteBackups(new Callback<Object>() {
            @Override
            public void onSuccess(Object result) {
                uploadBackupFile()
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String fileId) {
                        // The staging file is dropped only after a successful upload, so after a
                        // failure it is still there for another try.
                        deleteLocalBackup();
                        if (callback != null)
                            callback.onSuccess(null);
                    }
                })
                    .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null)
                            callback.onFailure(e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null)
                    callback.onFailure(e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    /**
     * Every public async method here invokes at most one of these methods per call, from Task
     * listeners added without an executor, which run on the main thread.
     */
    public interface Callback<T> {
        void onSuccess(T result);
        void onFailure(Exception e);
    }
}
