/*
 * Drives sign-in, sync and deletion end to end under Robolectric. Each test seeds the Firestore
 * account with user(), remoteRecord() and direct document writes, then triggers work through a
 * screen or syncNow(). It checks both sides by reading the Realm database and the remote
 * documents. The database and listeners work on worker threads, so every check after an
 * asynchronous step goes through waitFor, which keeps idling the main looper. Sign-in results come
 * from signInThrough, fed either by the start screen (signInAndStart) or by the account-deletion
 * screen; user() leaves nobody signed in, so tests that need a current user sign in again.
 */
package com.obnefen.milktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.obnefen.milktime.activity.ConfirmDeleteAccountActivity;
import com.obnefen.milktime.activity.StartActivity;
import com.obnefen.milktime.activity.SyncActivity;
import com.obnefen.milktime.manager.SyncManager;
import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.UserEntity;
import com.obnefen.milktime.module.PreferenceStore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

/** Sign-in, sync both ways, live updates, log out and account deletion against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Both the tests and the screens read and write the same stored settings through this store,
     * so assertions on the chosen user id and app status see the screens' changes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(app);

    /** Runs the main looper until the condition holds; the database writes on worker threads. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is five seconds of wall-clock time, checked before each pass.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs callbacks that worker threads posted to the main thread, such as
            // listener deliveries and result handlers; the 10 ms sleep then gives those threads
            // time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // BooleanSupplier callers cannot take a checked exception, so an interrupt is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The stand-in sign-in screen that the intent opens: type the address and sign in. */
    static Intent signInThrough(Intent signInIntent, String email) {
        // The screen is built from the exact intent the caller captured, so any extras it carries
        // reach the sign-in screen.
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        // The form is the first child of the content view: its first child is the address field
        // and its second the sign-in button, so reordering the form's views breaks this lookup.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(email);
        form.getChildAt(1).performClick();
        // Fails unless the screen finished with RESULT_OK; the returned result intent is what the
        // caller feeds to its own onActivityResult.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    /** "Sign in and start" on the start screen that the main screen opened, until that screen is done. */
    private static void signInAndStart(MainActivity main, String email) {
        // Takes the start screen from the intent MainActivity started, so nothing may consume that
        // started-activity queue before this call.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        start.findViewById(R.id.new_account_button).performClick();
        // The start screen's click starts the sign-in screen; its result comes back with request
        // code 9001 through the start screen's own onActivityResult.
        shadowOf(start).callOnActivityResult(9001, Activity.RESULT_OK, signInThrough(shadowOf(start).getNextStartedActivity(), email));
        // Returns only once the start screen is finishing; its work runs on worker threads, so
        // checking the database earlier could see it empty.
        waitFor(start::isFinishing);
    }

    private static DocumentReference user(String email) {
        // Signing in yields the account's uid, and signing out at once leaves callers with no
        // current user, so they must sign in themselves when a test needs one.
        String uid = FirebaseAuth.getInstance().signIn(email).getUid();
        FirebaseAuth.getInstance().signOut();
        // The account document lives at users/<uid>; babies and their records are subcollections
        // below it.
        return FirebaseFirestore.getInstance().collection("users").document(uid);
    }

    /** A record as another device writes it: every numeric field is there. */
    private static Map<String, Object> remoteRecord(String id, String baby, int type, Date start) {
        // Start and end are the same instant and updatedAt is the call time. Every numeric field
        // is 0, status included, and the memo is fixed, so tests override single fields to model
        // an edit or a deletion.
        Map<String, Object> r = new HashMap<>();
        r.put("id", id);
        r.put("userId", baby);
        r.put("type", type);
        r.put("startTime", new Timestamp(start));
        r.put("endTime", new Timestamp(start));
        r.put("updatedAt", new Timestamp(new Date()));
        for (String field : new String[]{"amount", "leftAmount", "rightAmount", "leftTime", "milkTime", "rightTime",
                "pooPeeType", "height", "weight", "temperature", "status"}) r.put(field, 0);
        r.put("memo", "from the other phone");
        return r;
    }

    @Test
    public void signInFromTheStartScreenDownloadsTheAccountThenFollowsAnotherDevice() throws Exception {
        // The account, one baby and one record exist only in the cloud before the app starts, so
        // anything that shows up in Realm came from the download.
        DocumentReference account = user("mio@example.com");
        Map<String, Object> baby = new HashMap<>();
        baby.put("userId", "mio");
        baby.put("name", "Mio");
        baby.put("gender", 1);
        baby.put("birthDay", new Timestamp(new Date(1600000000000L)));
        baby.put("updatedAt", new Timestamp(new Date()));
        account.collection("babies").document("mio").set(baby);
        account.collection("babies").document("mio").collection("records").document("r1")
                .set(remoteRecord("r1", "mio", 4, new Date()));

        // setup() runs create, start and resume; the intent MainActivity starts is the start
        // screen that signInAndStart builds.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        signInAndStart(main.get(), "mio@example.com");

        Realm realm = Realm.getDefaultInstance();
        // The downloaded baby keeps its name, the record keeps the remote memo and is flagged
        // synced, and the chosen user id becomes the downloaded baby's id.
        assertEquals("Mio", realm.where(UserEntity.class).findFirst().getName());
        Entity record = realm.where(Entity.class).equalTo("id", "r1").findFirst();
        assertEquals("from the other phone", record.getMemo());
        assertTrue(record.isSynced());
        assertEquals("mio", prefs.getAppStatus().getUserId());
        assertTrue(account.get().getResult().exists());                 // the user document

        // back on the main screen, what another device adds afterwards arrives live
        main.pause().resume();
        // A few milliseconds pass so the record written next carries a later updatedAt than
        // anything written before it.
        Thread.sleep(5);
        account.collection("babies").document("mio").collection("records").document("r2")
                .set(remoteRecord("r2", "mio", 6, new Date()));
        // r2 reaches Realm without any explicit sync call, only through the listener running once
        // the screen resumed.
        waitFor(() -> realm.where(Entity.class).equalTo("id", "r2").findFirst() != null);
        // the sync has ended: another can start
        assertTrue(SyncManager.getInstance(app).sync(true, null));
    }

    @Test
    public void recordSavedHereReachesTheCloudAndAnotherDevicesRecordArrivesLive() {
        // The account document gets status 0 and no updatedAt; the user stays signed in and baby
        // kai is chosen before the main screen starts.
        DocumentReference account = user("kai@example.com");
        FirebaseAuth.getInstance().signIn("kai@example.com");
        account.set(new HashMap<>(Map.of("status", 0)));
        MainScreenTest.chooseBaby("kai");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();                            // starts the listeners
        // The memo button opens EditMemoActivity; saving there writes a type-6 record to Realm
        // whose upload then flips its synced flag.
        main.findViewById(R.id.fab_memo).performClick();
        EditMemoActivity memo = Robolectric.buildActivity(EditMemoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) memo.findViewById(R.id.editText)).setText("first smile");
        memo.findViewById(R.id.saveButton).performClick();
        Entity saved = Realm.getDefaultInstance().where(Entity.class).equalTo("type", 6).findFirst();
        // Waits on the live Realm object until its synced flag turns true, which the test treats
        // as the upload being done.
        waitFor(saved::isSynced);
        DocumentSnapshot remote = account.collection("babies").document("kai").collection("records")
                .document(saved.realmGet$id()).get().getResult();
        assertEquals("first smile", remote.getString("memo"));
        assertNull(remote.get("synced"));                                // a local flag only

        account.collection("babies").document("kai").collection("records").document("r2")
                .set(remoteRecord("r2", "kai", 3, new Date()));
        waitFor(() -> Realm.getDefaultInstance().where(Entity.class).equalTo("id", "r2").findFirst() != null);

        // another baby chosen: the listener follows its records
        MainScreenTest.chooseBaby("kai-2");
        controller.pause().resume();
        account.collection("babies").document("kai-2").collection("records").document("r3")
                .set(remoteRecord("r3", "kai-2", 3, new Date()));
        waitFor(() -> Realm.getDefaultInstance().where(Entity.class).equalTo("id", "r3").findFirst() != null);
    }

    private void syncNow() {
        // A one-element array lets the anonymous callback set a flag that the waiting lambda can
        // read.
        boolean[] done = {false};
        // The test fails at once if sync returns false, the result other tests read as another
        // sync still holding the lock; otherwise it waits for onSuccess.
        assertTrue(SyncManager.getInstance(app).sync(true, new SyncManager.SyncCallbackAdapter() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        }));
        waitFor(() -> done[0]);
    }

    @Test
    public void anotherDevicesAddEditAndDeleteArriveWithTheNextSync() throws Exception {
        DocumentReference account = user("duo@example.com");
        FirebaseAuth.getInstance().signIn("duo@example.com");
        MainScreenTest.chooseBaby("duo");
        DocumentReference baby = account.collection("babies").document("duo");
        // The baby document carries userId and updatedAt; the first sync must bring both remote
        // records into Realm, giving the count of 2.
        baby.set(new HashMap<>(Map.of("userId", "duo", "updatedAt", Timestamp.now())));
        baby.collection("records").document("edit").set(remoteRecord("edit", "duo", 6, new Date()));
        baby.collection("records").document("drop").set(remoteRecord("drop", "duo", 6, new Date()));
        syncNow();
        Realm realm = Realm.getDefaultInstance();
        assertEquals(2, realm.where(Entity.class).count());

        Thread.sleep(5);                                                 // the other device, later
        // The second round models three remote changes: edit gets a new memo, drop gets status 1
        // and add is new, all with an updatedAt later than the first sync.
        Map<String, Object> edited = remoteRecord("edit", "duo", 6, new Date());
        edited.put("memo", "edited there");
        baby.collection("records").document("edit").set(edited);
        Map<String, Object> dropped = remoteRecord("drop", "duo", 6, new Date());
        dropped.put("status", 1);
        baby.collection("records").document("drop").set(dropped);
        baby.collection("records").document("add").set(remoteRecord("add", "duo", 6, new Date()));
        syncNow();
        assertEquals("edited there", realm.where(Entity.class).equalTo("id", "edit").findFirst().getMemo());
        // Status 1 on the remote record makes the next sync remove the local copy rather than
        // update it.
        assertNull(realm.where(Entity.class).equalTo("id", "drop").findFirst());
        assertTrue(realm.where(Entity.class).equalTo("id", "add").findFirst() != null);
    }

    @Test
    public void syncToAnAccountWithoutATimestampUploadsTheSettingsAndKeepsCreationTimes() {
        DocumentReference account = user("old@example.com");
        account.set(new HashMap<>(Map.of("status", 0)));                // written without updatedAt
        FirebaseAuth.getInstance().signIn("old@example.com");
        MainScreenTest.chooseBaby("old");
        AppStatus status = prefs.getAppStatus();
        status.setUpdatedAt(new Date());                                // settings changed here
        prefs.saveAppStatus(status);
        // A fixed past instant serves as creation time for the baby and the offline record, so the
        // assertions can tell it apart from the sync time.
        Date created = new Date(1600000000000L);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        UserEntity baby = realm.createObject(UserEntity.class);
        baby.setUserId("old");
        baby.setBirthDay(created);
        baby.setCreatedAt(created);
        // The record is created inside the open transaction, so its createdAt is set before the
        // commit.
        MainScreenTest.record(realm, "offline", "old", 6, new org.joda.time.LocalDateTime()).setCreatedAt(created);
        realm.commitTransaction();
        syncNow();

        // The locally changed settings are uploaded to setting/setting under the account.
        assertTrue(account.collection("setting").document("setting").get().getResult().exists());
        DocumentReference remoteBaby = account.collection("babies").document("old");
        // createdAt goes up as the local value, not the upload time, for the baby and for its
        // record alike.
        assertEquals(created, remoteBaby.get().getResult().getTimestamp("createdAt").toDate());
        assertEquals(created, remoteBaby.collection("records").document("offline").get().getResult().getTimestamp("createdAt").toDate());
    }

    @Test
    public void afterTheStartScreenForgetsTheLastSyncTheListenerTakesEveryRecord() {
        DocumentReference account = user("again@example.com");
        FirebaseAuth.getInstance().signIn("again@example.com");
        MainScreenTest.chooseBaby("again");
        DocumentReference baby = account.collection("babies").document("again");
        baby.set(new HashMap<>(Map.of("userId", "again", "updatedAt", Timestamp.now())));
        syncNow();
        Map<String, Object> older = remoteRecord("older", "again", 6, new Date());
        older.put("updatedAt", new Timestamp(new Date(1600000000000L)));   // changed before that sync
        baby.collection("records").document("older").set(older);

        // Opening the start screen, with no sign-in, is the step under test: the listener then
        // takes older although its updatedAt precedes the last sync.
        Robolectric.buildActivity(StartActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();          // starts the listeners
        waitFor(() -> Realm.getDefaultInstance().where(Entity.class).equalTo("id", "older").findFirst() != null);
    }

    @Test
    public void suspendedAccountIsRefused() {
        DocumentReference account = user("stop@example.com");
        // Status 1 on the account document must make the sync button show the suspended-account
        // message as a toast.
        account.set(new HashMap<>(Map.of("status", 1)));
        FirebaseAuth.getInstance().signIn("stop@example.com");
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        sync.findViewById(R.id.sync_text_view).performClick();
        // The toast follows a worker result, so the test polls for its text instead of checking
        // once.
        waitFor(() -> "このアカウントは停止されています。".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(SyncManager.getInstance(app).sync(true, null));     // the lock was released
    }

    @Test
    public void logOutClearsTheLocalData() {
        // No account document is prepared; log out is checked only on the local data and the
        // sign-in state.
        FirebaseAuth.getInstance().signIn("out@example.com");
        MainScreenTest.chooseBaby("out");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.createObject(UserEntity.class).setUserId("out");
        realm.commitTransaction();

        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        sync.findViewById(R.id.logout_text_view).performClick();
        // Idling lets the confirmation dialog show before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Log out completes off the main thread; it counts as done once the screen has started its
        // next activity, which must be MainActivity.
        waitFor(() -> shadowOf(sync).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The local babies are gone and the chosen user id falls back to the empty string.
        assertEquals(0, realm.where(UserEntity.class).count());
        assertEquals("", prefs.getAppStatus().getUserId());
    }

    @Test
    public void deletingTheAccountSignsInAgainThenDeletesAndClears() {
        user("gone@example.com").collection("babies").document("gone")
                .set(new HashMap<>(Map.of("userId", "gone", "name", "Gone", "updatedAt", Timestamp.now())));
        FirebaseAuth.getInstance().signIn("gone@example.com");
        MainScreenTest.chooseBaby("gone");
        ConfirmDeleteAccountActivity confirm = Robolectric.buildActivity(ConfirmDeleteAccountActivity.class).setup().get();
        View delete = confirm.findViewById(R.id.delete_account_text_view);
        // The delete action stays disabled until the confirmation box is checked.
        assertFalse(delete.isEnabled());
        ((CheckBox) confirm.findViewById(R.id.confirm_check_box)).setChecked(true);
        delete.performClick();
        // Deleting first asks for a fresh sign-in through a screen started for result; its result
        // is fed back with request code 9001.
        Intent signIn = shadowOf(confirm).getNextStartedActivityForResult().intent;
        shadowOf(confirm).callOnActivityResult(9001, Activity.RESULT_OK, signInThrough(signIn, "gone@example.com"));
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
        Intent next;
        // Several activities may be started after the sign-in screen; the loop drains them until
        // it reaches MainActivity or the queue is empty.
        do next = shadowOf(confirm).getNextStartedActivity();             // after the sign-in screen
        while (next != null && !next.getComponent().getClassName().equals(MainActivity.class.getName()));
        assertTrue(next != null);
        assertEquals("", prefs.getAppStatus().getUserId());

        // the same address signs in as a new account: nothing to restore, a first baby is asked for
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        signInAndStart(main.get(), "gone@example.com");
        main.pause().resume();
        // After resuming, the main screen must open UserInfoActivity to add a first baby; each
        // poll takes one started intent off the queue until that one appears.
        waitFor(() -> {
            Intent opened = shadowOf(main.get()).getNextStartedActivity();
            return opened != null && opened.getComponent().getClassName().equals(UserInfoActivity.class.getName());
        });
        assertEquals(0, Realm.getDefaultInstance().where(UserEntity.class).count());
    }

    @Test
    public void deletingABabyRemovesItHereAndInTheCloud() {
        DocumentReference account = user("two@example.com");
        FirebaseAuth.getInstance().signIn("two@example.com");
        MainScreenTest.chooseBaby("keep");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Two local babies, keep and drop, with a record d1 only under drop; the cloud holds drop
        // and d1 as well.
        for (String id : new String[]{"keep", "drop"}) {
            UserEntity baby = realm.createObject(UserEntity.class);
            baby.setUserId(id);
            baby.setName(id);
            baby.setBirthDay(new Date());
        }
        MainScreenTest.record(realm, "d1", "drop", 6, new org.joda.time.LocalDateTime());
        realm.commitTransaction();
        DocumentReference drop = account.collection("babies").document("drop");
        drop.set(new HashMap<>(Map.of("userId", "drop")));
        drop.collection("records").document("d1").set(remoteRecord("d1", "drop", 6, new Date()));

        // The editor is opened for drop with userCount 2; its delete menu item and the dialog's
        // positive button start the removal.
        Intent intent = new Intent(app, UserInfoActivity.class).putExtra("userId", "drop").putExtra("userCount", 2);
        UserInfoActivity editor = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        shadowOf(editor).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal runs off the main thread. Once drop is gone from Realm, its record, its
        // cloud document and its cloud record must be gone too, leaving keep alone.
        waitFor(() -> realm.where(UserEntity.class).equalTo("userId", "drop").findFirst() == null);
        assertEquals(0, realm.where(Entity.class).count());
        assertFalse(drop.get().getResult().exists());
        assertFalse(drop.collection("records").document("d1").get().getResult().exists());
        assertEquals(1, realm.where(UserEntity.class).count());
    }
}
