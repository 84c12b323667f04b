/*
 * Covers the settings menu and the screens it opens. Each test builds the screen it needs, acts
 * through clicks, then checks the saved preferences, the Realm data or the intents started. The
 * setup stores two baby users and makes the first one the chosen baby. Several tests pause a
 * settings screen before reading preferences, because the assertions expect the values saved by
 * that point. The helpers tap menu rows, give a list real bounds so it has child views, and read
 * the keep-screen-on window flag.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnefen.milktime.activity.CsvExportActivity;
import com.obnefen.milktime.activity.SyncActivity;
import com.obnefen.milktime.k.ShareDialog;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.model.UserEntity;
import com.obnefen.milktime.module.PreferenceStore;

import java.util.Date;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

/** The settings menu and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Shared by every test for resources and for reading the activities it starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the preferences that the settings screens write.
     */
    private final PreferenceStore prefs = new PreferenceStore(app);

    @Before
    public void twoBabies() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Two baby users with ids and names. The list screen shows them at positions 0 and 1.
        for (String[] baby : new String[][]{{"a-baby", "Aoi"}, {"b-baby", "Ben"}}) {
            UserEntity user = realm.createObject(UserEntity.class);
            user.setUserId(baby[0]);
            user.setName(baby[1]);
        }
        realm.commitTransaction();
        // The first baby starts out chosen, so a choice of the second one is visible as a change.
        MainScreenTest.chooseBaby("a-baby");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays the view out at a fixed 480 by 800 pixels, so a ListView creates child
     * rows that getChildAt can return.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /**
     * Draws the row, clicks it, drains the looper and returns the next started activity, or null
     * when the row started none.
     */
    private static Intent clickRow(SettingMenuActivity menu, int position) {
        ListView list = menu.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void menuOpensEachScreenAndLink() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings_button).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        SettingMenuActivity menu = Robolectric.buildActivity(SettingMenuActivity.class, opened).setup().get();

        // Rows 0 and 8 are section headers that start nothing. Rows 1 to 7 and 9 open these
        // screens in that order.
        Class<?>[] screens = {null, UserInfoListActivity.class, DisplayItemActivity.class, AlarmSettingActivity.class,
                SettingScreenActivity.class, BackupActivity.class, SyncActivity.class, CsvExportActivity.class, null,
                ApplicationInfoActivity.class};
        for (int row = 0; row < screens.length; row++) {
            Intent intent = clickRow(menu, row);
            if (screens[row] == null) assertNull(intent);      // the section headers
            else assertEquals(screens[row].getName(), intent.getComponent().getClassName());
        }
        // Rows 11 to 14 open the store page, a mail chooser, the terms of use and the privacy
        // policy.
        assertEquals(app.getString(R.string.app_store_url), clickRow(menu, 11).getDataString());
        Intent chooser = clickRow(menu, 12);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail intent sits inside the chooser and is addressed to the app's contact.
        assertEquals("mailto:" + app.getString(R.string.app_contact), mail.getDataString());
        assertEquals(app.getString(R.string.termsOfUseURL), clickRow(menu, 13).getDataString());
        assertEquals(app.getString(R.string.privacyPolicyURL), clickRow(menu, 14).getDataString());

        assertNull(clickRow(menu, 10));                            // share: a dialog of three services
        // The share row shows a dialog fragment tagged "share" instead of starting an activity.
        ShareDialog share = (ShareDialog) menu.getSupportFragmentManager().findFragmentByTag("share");
        ((AlertDialog) share.getDialog()).getListView().performItemClick(null, 1, 1);
        // The second service opens a posting URL whose text carries the encoded store page
        // address.
        Intent tweet = shadowOf(menu).getNextStartedActivity();
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        assertTrue(tweet.getDataString().contains(android.net.Uri.encode("https://play.google.com/store/apps/details?id=com.obnefen.milktime")));
    }

    @Test
    public void chosenBabyStaysChosenAndANameIsRequired() {
        ActivityController<UserInfoListActivity> controller = Robolectric.buildActivity(UserInfoListActivity.class).setup();
        UserInfoListActivity list = controller.get();
        ListView users = list.findViewById(R.id.userListView);
        // Checking the second row's radio makes that baby chosen at once, with no save step.
        View benRow = users.getAdapter().getView(1, null, users);
        ((RadioButton) benRow.findViewById(R.id.user_radio_button)).setChecked(true);
        assertEquals("b-baby", prefs.getAppStatus().getUserId());
        View aoiRow = users.getAdapter().getView(0, null, users);      // Aoi's row drawn again
        // When the first row is drawn again, its radio shows unchecked.
        assertFalse(((RadioButton) aoiRow.findViewById(R.id.user_radio_button)).isChecked());
        assertEquals("b-baby", prefs.getAppStatus().getUserId());
        controller.pause().resume();                                // shown again
        // Drawing every row again after the resume must not reset the choice, and the saved name
        // follows the id.
        for (int i = 0; i < users.getAdapter().getCount(); i++) users.getAdapter().getView(i, null, users);
        assertEquals("b-baby", prefs.getAppStatus().getUserId());
        assertEquals("Ben", prefs.getAppStatus().getUserName());

        // tapping Aoi's radio on the shown list: the choice holds through a redraw
        layOut(users);
        ((RadioButton) users.getChildAt(0).findViewById(R.id.user_radio_button)).performClick();
        // A second layout draws the list again after the click, so the checked state is read from
        // fresh rows.
        layOut(users);
        idle();
        assertEquals("a-baby", prefs.getAppStatus().getUserId());
        // The row views themselves are Checkable, and only the first one is checked.
        assertTrue(((Checkable) users.getChildAt(0)).isChecked());
        assertFalse(((Checkable) users.getChildAt(1)).isChecked());

        list.findViewById(R.id.addButton).performClick();
        // The add button opens an empty baby info editor.
        UserInfoActivity add = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(add).clickMenuItem(R.id.menu_save);
        // Saving without a name shows the name-required toast and adds no user, so there are still
        // two.
        assertEquals(app.getString(R.string.message_input_name), ShadowToast.getTextOfLatestToast());
        assertEquals(2, Realm.getDefaultInstance().where(UserEntity.class).count());

        // editing Ben from his row: a new name
        benRow.findViewById(R.id.user_text_view).performClick();
        // The row's name view starts its editor through the application, so the intent is read
        // from the app's shadow.
        Intent edit = shadowOf(app).getNextStartedActivity();
        UserInfoActivity editor = Robolectric.buildActivity(UserInfoActivity.class, edit).setup().get();
        EditText name = editor.findViewById(R.id.nameText);
        // The editor opens with the stored name filled in.
        assertEquals("Ben", name.getText().toString());
        name.setText("Benji");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Saving writes the new name onto the same user id.
        assertEquals("Benji", Realm.getDefaultInstance().where(UserEntity.class).equalTo("userId", "b-baby").findFirst().getName());

        // deleting Aoi after confirming
        Intent aoi = new Intent(app, UserInfoActivity.class).putExtra("userId", "a-baby").putExtra("userCount", 2);
        // The editor is opened directly with the userId and userCount extras.
        UserInfoActivity delete = Robolectric.buildActivity(UserInfoActivity.class, aoi).setup().get();
        shadowOf(delete).clickMenuItem(R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the confirmation, the user row is still there, with its status set to 1.
        assertEquals(1, Realm.getDefaultInstance().where(UserEntity.class).equalTo("userId", "a-baby").findFirst().realmGet$status());
    }

    @Test
    public void displayUnitsAndEndTimeReachTheDayList() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // A bottle amount of 4 at 09:00, today.
        Entity bottle = MainScreenTest.record(realm, "b1", "a-baby", 2, new LocalDateTime().withTime(9, 0, 0, 0));
        bottle.setAmount(4);
        realm.commitTransaction();

        ActivityController<DisplayItemActivity> display = Robolectric.buildActivity(DisplayItemActivity.class).setup();
        // Ounces for the unit and on for showing end times.
        display.get().findViewById(R.id.rb_oz).performClick();
        display.get().findViewById(R.id.rb_on).performClick();
        // The choices are read back only after pause, where the assertions expect them to be
        // saved.
        display.pause();
        MilkTimerPref pref = prefs.getMilkTimerPref();
        assertEquals("oz", pref.getSettingUnitDisplay());
        assertTrue(pref.isDisplayEndTime());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView list = main.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        // With end times shown, the start column reads 09:00-09:15 from the fifteen-minute span.
        // The stored 4 appears as is, with the oz unit added.
        assertEquals("09:00-09:15", ((TextView) row.findViewById(R.id.startTime)).getText().toString());
        assertEquals("4oz", ((TextView) row.findViewById(R.id.totalTime)).getText().toString());
    }

    @Test
    public void reminderIntervalIsSavedInSecondsAndScheduledFromTheLastFeed() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The last feed started 30 minutes ago.
        Date lastFeed = new Date(System.currentTimeMillis() - 30 * 60_000);
        MainScreenTest.record(realm, "f1", "a-baby", 0, LocalDateTime.fromDateFields(lastFeed));
        realm.commitTransaction();

        AlarmSettingActivity alarms = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
        alarms.findViewById(R.id.nursingTimeText).performClick();
        idle();
        // The interval dialog is a platform fragment tagged "alarmSetting".
        android.app.DialogFragment picker = (android.app.DialogFragment) alarms.getFragmentManager().findFragmentByTag("alarmSetting");
        ((NumberPicker) picker.getView().findViewById(R.id.hour)).setValue(2);
        ((NumberPicker) picker.getView().findViewById(R.id.minutes)).setValue(6);   // the sixth step: 30 minutes
        ((Button) picker.getView().findViewById(R.id.button_ok)).performClick();

        // 2 hours plus the sixth minute step of 30 minutes gives 2 × 3600 + 30 × 60 = 9000
        // seconds.
        assertEquals(9000, prefs.getMilkTimerPref().getSettingAlarmBf());
        // Code 0 is the type of the stored feed record.
        Long at = TimerTest.alarmAt(0);
        // The reminder is due 9000 seconds after the last feed's start. Both sides are cut to
        // whole seconds so milliseconds do not matter.
        assertEquals(lastFeed.getTime() / 1000 + 9000, at / 1000);
    }

    private static boolean keepsScreenOn(Activity screen) {
        // True when the window carries FLAG_KEEP_SCREEN_ON.
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void keepScreenOnAppliesNowAndOnTheMainScreen() {
        // The main screen is built first and kept, so it can be resumed after the setting changes.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SettingScreenActivity> screen = Robolectric.buildActivity(SettingScreenActivity.class).setup();
        // Turning the setting on applies the flag to the settings screen at once.
        screen.get().findViewById(R.id.rb_on).performClick();
        assertTrue(keepsScreenOn(screen.get()));
        // Pausing stores the setting in the app status.
        screen.pause();
        assertTrue(prefs.getAppStatus().isNotSleep());
        // The main screen applies the stored setting when it resumes.
        main.pause().resume();
        assertTrue(keepsScreenOn(main.get()));

        // The settings screen is resumed and switched off. After its pause, the main screen's next
        // resume clears the flag.
        screen.resume();
        screen.get().findViewById(R.id.rb_off).performClick();
        screen.pause();
        main.pause().resume();
        assertFalse(keepsScreenOn(main.get()));
    }

    @Test
    public void moreDarkBrightnessReachesTheScreensAndStaysOnWhenTheSettingIsReopened() {
        ActivityController<SettingScreenActivity> screen = Robolectric.buildActivity(SettingScreenActivity.class).setup();
        screen.get().findViewById(R.id.rb_more_dark_on).performClick();
        ((android.widget.SeekBar) screen.get().findViewById(R.id.seekBarBrightness)).setProgress(51);
        // Pausing stores the darkening choice and the brightness level.
        screen.pause();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A progress of 51 shows as window brightness 0.2, which is 51 out of 255.
        assertEquals(0.2f, main.getWindow().getAttributes().screenBrightness, 0.001f);

        ActivityController<SettingScreenActivity> again = Robolectric.buildActivity(SettingScreenActivity.class).setup();
        // A reopened settings screen shows the darkening switch on and the brightness bar visible.
        assertTrue(((RadioButton) again.get().findViewById(R.id.rb_more_dark_on)).isChecked());
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.seekBarBrightness).getVisibility());
        // Pausing the reopened screen keeps the darker setting stored.
        again.pause();
        assertTrue(prefs.getAppStatus().isScreenMoreDark());
    }

    @Test
    public void appInfoOpensTheAppPageAndAMail() {
        ApplicationInfoActivity info = Robolectric.buildActivity(ApplicationInfoActivity.class).setup().get();
        // This text view opens the app's page.
        info.findViewById(R.id.textViewDark).performClick();
        assertEquals(app.getString(R.string.app_url), shadowOf(info).getNextStartedActivity().getDataString());
        info.findViewById(R.id.textViewContact).performClick();
        // The contact link starts a chooser wrapping an ACTION_SENDTO mail intent.
        Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    }
}
