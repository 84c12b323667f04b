/*
 * Robolectric tests that sign in on BackupActivity through the Google sign-in screen, then back
 * up, restore and delete against a LocalDriveServer whose root URL is stored in the drive
 * preferences. Before each test the data holds one baby hana, one type 5 record p1 with amounts
 * 30, 40 and 70, an app status with only filter 14 set, and the oz unit; the server stops after
 * each test. The work runs in the background, so each step waits through SyncTest.waitFor for a
 * toast, a dialog or a visible view.
 */
package com.obnefen.milktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.obnefen.milktime.activity.StartActivity;
import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.model.UserEntity;
import com.obnefen.milktime.module.PreferenceStore;

import java.util.Date;

import localdrive.LocalDriveServer;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

/** Back up to the stand-in Drive server, restore, delete, and restore from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(app);
    private final LocalDriveServer drive = new LocalDriveServer();

    @Before
    public void localDataAndDrive() throws Exception {
        // commit writes synchronously, so the root URL is stored before any screen reads it.
        app.getSharedPreferences("drive", Context.MODE_PRIVATE).edit().putString("root_url", drive.start()).commit();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        UserEntity baby = realm.createObject(UserEntity.class);
        baby.setUserId("hana");
        baby.setName("Hana");
        baby.setBirthDay(new Date(1700000000000L));
        Entity pump = MainScreenTest.record(realm, "p1", "hana", 5, new LocalDateTime(2024, 5, 1, 8, 0));
        pump.setLeftAmount(30);
        pump.setRightAmount(40);
        pump.setAmount(70);
        realm.commitTransaction();
        AppStatus status = new AppStatus();
        status.setUserId("hana");
        status.setUserName("Hana");
        // Fifteen filter flags with only index 14 set, so a restore can be checked for both the
        // array length and the set flag.
        boolean[] walksOnly = new boolean[15];
        walksOnly[14] = true;
        status.setFilterChk(walksOnly);
        prefs.saveAppStatus(status);
        MilkTimerPref pref = prefs.getMilkTimerPref();
        // oz differs from the ml that changeLocalData writes, so the restored unit shows which
        // state came back.
        pref.setSettingUnitDisplay("oz");
        prefs.saveMilkTimerPref(pref);
    }

    @After
    public void stopDrive() {
        drive.stop();
    }

    /**
     * Taps login, takes the sign-in intent the screen started, fills the form (its first child is
     * the field, the second the button), passes the sign-in result back under request code 0, and
     * waits until the backup layout is visible.
     */
    private BackupActivity signedInBackupScreen(Intent intent) {
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class, intent).setup().get();
        screen.findViewById(R.id.login_text_view).performClick();
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        GoogleSignInActivity google = Robolectric.buildActivity(GoogleSignInActivity.class, signIn).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) google.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("hana.parent@example.com");
        form.getChildAt(1).performClick();
        shadowOf(screen).callOnActivityResult(0, Activity.RESULT_OK, shadowOf(google).getResultIntent());
        SyncTest.waitFor(() -> screen.findViewById(R.id.backup_layout).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static void clickAndWaitForToast(View view, String toast) {
        // Reset before the click, so an older toast with the same text cannot end the wait early.
        ShadowToast.reset();
        view.performClick();
        SyncTest.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the row, then OK in the dialog it asks with, and waits for the outcome's toast. */
    private static void confirmAndWaitForToast(BackupActivity screen, int row, String tag, String toast) {
        // The dialog is found by tag only after it appears; tags are used exactly as the screen
        // sets them.
        screen.findViewById(row).performClick();
        ShadowToast.reset();
        SyncTest.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SyncTest.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Empties the database and switches the amount unit to ml. */
    private void changeLocalData() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        MilkTimerPref pref = prefs.getMilkTimerPref();
        pref.setSettingUnitDisplay("ml");
        prefs.saveMilkTimerPref(pref);
    }

    @Test
    public void backUpChangeRestoreDelete() {
        BackupActivity screen = signedInBackupScreen(new Intent(app, BackupActivity.class));
        // The first backup finishes without a dialog; a backup that would overwrite an existing
        // one asks first.
        clickAndWaitForToast(screen.findViewById(R.id.backup_text_view), app.getString(R.string.backupCompleted));

        changeLocalData();
        // a second backup asks before it overwrites the first
        confirmAndWaitForToast(screen, R.id.backup_text_view, "backup_dialog", app.getString(R.string.backupCompleted));

        // the overwritten backup holds the emptied data: a restore empties the newer local data
        Realm realm = Realm.getDefaultInstance();
        // This record is newer than the last backup, which holds the emptied data, so the restore
        // must remove it and bring back the ml unit.
        realm.beginTransaction();
        MainScreenTest.record(realm, "later", "hana", 6, new LocalDateTime());
        realm.commitTransaction();
        confirmAndWaitForToast(screen, R.id.restore_text_view, "retore_dialog", app.getString(R.string.completed));
        assertEquals(0, realm.where(Entity.class).count());
        assertEquals("ml", prefs.getMilkTimerPref().getSettingUnitDisplay());

        // After the delete, both restore and delete report that no backup exists.
        confirmAndWaitForToast(screen, R.id.delete_backup_text_view, "delete_dialog", app.getString(R.string.completed));
        clickAndWaitForToast(screen.findViewById(R.id.restore_text_view), app.getString(R.string.noBackupData));
        clickAndWaitForToast(screen.findViewById(R.id.delete_backup_text_view), app.getString(R.string.noBackupData));
    }

    @Test
    public void restoreFromTheStartScreenBringsBackRecordsBabiesAndSettings() {
        BackupActivity first = signedInBackupScreen(new Intent(app, BackupActivity.class));
        clickAndWaitForToast(first.findViewById(R.id.backup_text_view), app.getString(R.string.backupCompleted));
        changeLocalData();
        // An empty app status clears the chosen baby, the state in which the start screen is
        // shown.
        prefs.saveAppStatus(new AppStatus());

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.restore_backup_button).performClick();
        // The start screen opens BackupActivity with from_start_screen set, and that screen
        // finishes after the restore.
        Intent restoreOnly = shadowOf(start).getNextStartedActivity();
        assertTrue(restoreOnly.getBooleanExtra("from_start_screen", false));
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class, restoreOnly).setup().get();
        confirmAndWaitForToast(screen, R.id.restore_text_view, "retore_dialog", app.getString(R.string.completed));
        assertTrue(screen.isFinishing());
        Realm realm = Realm.getDefaultInstance();

        // The restore brings back the record amounts, the baby, the oz unit, the chosen baby id,
        // the baby's birthday and all fifteen filter flags.
        Entity pump = realm.where(Entity.class).equalTo("id", "p1").findFirst();
        assertEquals(30f, pump.getLeftAmount(), 0f);
        assertEquals(70f, pump.getAmount(), 0f);
        assertEquals("Hana", realm.where(UserEntity.class).findFirst().getName());
        assertEquals("oz", prefs.getMilkTimerPref().getSettingUnitDisplay());
        assertEquals("hana", prefs.getAppStatus().getUserId());
        assertEquals(new Date(1700000000000L), prefs.getAppStatus().getUserBirthDay());   // the baby's own
        assertTrue(prefs.getAppStatus().getFilterChk()[14]);                                  // the Walk filter
        assertEquals(15, prefs.getAppStatus().getFilterChk().length);
    }
}
