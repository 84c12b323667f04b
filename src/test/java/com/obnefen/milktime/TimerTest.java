/*
 * Checks the bottle, breastfeeding and pump timer screens: how they keep a running timer in
 * MilkTimerPref, which records they save to Realm and which alarms they schedule. Each test starts
 * from a chosen baby and fixed reminder intervals set in the @Before method. Screens are either
 * opened through MainActivity's buttons with openFromMain or built directly after a test writes a
 * timer state into the preferences. Alarms are looked up by their REQUEST_CODE extra through
 * alarmAt, and times are compared within assertAbout's three-second tolerance, since the clock
 * keeps running between actions.
 */
package com.obnefen.milktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.PreferenceStore;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.realm.Realm;

/** The three timer screens, opened from the main screen's add buttons. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(app);

    @Before
    public void chooseBabyAndReminders() {
        // Every saved record must belong to this baby.
        MainScreenTest.chooseBaby("baby-1");
        MilkTimerPref pref = prefs.getMilkTimerPref();
        // Reminder intervals are in seconds (3600 breastfeeding, 7200 bottle, 5400 pump), the
        // running-timer interval is 10 minutes, giving the 3_600_000, 7_200_000, 5_400_000 and
        // 600_000 ms offsets the tests expect.
        pref.setSettingAlarmBf(3600);
        pref.setSettingAlarmBottle(7200);
        pref.setSettingAlarmPump(5400);
        pref.setMilkAlarmMinutes(10);
        prefs.saveMilkTimerPref(pref);
    }

    /** The screen that the add button opens, built from the intent MainActivity started. */
    private <T extends Activity> T openFromMain(int button, Class<T> screen) {
        // A fresh MainActivity per call, so getNextStartedActivity returns the intent of this
        // click only.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails if the button opened a different screen than the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The trigger time (ms) of the alarm with this request code, or null. */
    static Long alarmAt(int requestCode) {
        // Scans the app AlarmManager's scheduled alarms and returns the first whose saved intent
        // carries the requested REQUEST_CODE extra; intents without the extra read -1 and never
        // match a real code.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getIntExtra("REQUEST_CODE", -1) == requestCode) return alarm.triggerAtTime;
        }
        return null;
    }

    private static Entity stored(int type) {
        // The first Realm record of the given type, or null when none exists.
        return Realm.getDefaultInstance().where(Entity.class).equalTo("type", type).findFirst();
    }

    private static void assertAbout(long expectedMillis, Long actual) {
        // actual must lie within three seconds on either side; a null actual also fails, with both
        // values in the message.
        assertTrue("alarm at " + actual + ", expected " + expectedMillis, actual != null && Math.abs(actual - expectedMillis) < 3000);
    }

    @Test
    public void bottleTimerKeepsRunningAcrossLeavingAndSavesOneRecord() {
        MilkActivity timer = openFromMain(R.id.fab_milk_timer, MilkActivity.class);
        // Taken just before the click, as the reference for both the interval alarm and the saved
        // start time.
        long started = System.currentTimeMillis();
        timer.findViewById(R.id.startButton).performClick();
        // 10 minutes from the @Before settings gives 600_000 ms after the start, under request
        // code 2000.
        assertAbout(started + 600_000, alarmAt(2000));       // every 10 minutes
        ((EditText) timer.findViewById(R.id.leftAmountText)).setText("120");
        ((EditText) timer.findViewById(R.id.editText)).setText("night feed");
        timer.findViewById(R.id.backButton).performClick();
        assertTrue(timer.isFinishing());
        // The back button only closes the screen; the running state stays in the preferences.
        assertTrue(prefs.getMilkTimerPref().isMilkStart());

        // while it runs, the pump timer's button opens it again with the same session
        MilkActivity again = openFromMain(R.id.fab_pump_timer, MilkActivity.class);
        // The reopened screen restores the session: saving is enabled and the memo typed earlier
        // is back.
        assertTrue(again.findViewById(R.id.saveButton).isEnabled());
        assertEquals("night feed", ((EditText) again.findViewById(R.id.editText)).getText().toString());
        again.findViewById(R.id.saveButton).performClick();

        Entity bottle = stored(1);
        assertEquals("baby-1", bottle.getUserId());
        assertEquals(120f, bottle.getAmount(), 0f);
        assertEquals("night feed", bottle.getMemo());
        // The record has type 1, rootBreastFeeding "2", the amount from the left field and a start
        // time equal to the click to the second.
        assertEquals("2", bottle.getRootBreastFeeding());
        assertEquals(started / 1000, bottle.getStartTime().getTime() / 1000);
        // Saving replaces the interval alarm under 2000 with a feed reminder 7200 s after the
        // start.
        assertAbout(bottle.getStartTime().getTime() + 7_200_000, alarmAt(2));   // feed reminder
        assertNull(alarmAt(2000));
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    @Test
    public void breastfeedingTimerTakesAnIntervalFromTheAlarmDialogAndSavesBothSides() {
        BreastfeedingActivity timer = openFromMain(R.id.fab_breastfeeding_timer, BreastfeedingActivity.class);
        long started = System.currentTimeMillis();
        // Starting the left side begins the session that the alarm dialog then times.
        timer.findViewById(R.id.leftButton).performClick();

        timer.findViewById(R.id.alarmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is a platform DialogFragment, found by its tag after the looper is idled.
        android.app.DialogFragment dialog = (android.app.DialogFragment) timer.getFragmentManager().findFragmentByTag("breastfeeding_timer");
        ((NumberPicker) dialog.getView().findViewById(R.id.numberPicker)).setValue(5);
        ((Button) dialog.getView().findViewById(R.id.button_ok)).performClick();
        assertEquals(5, prefs.getMilkTimerPref().getBfAlarmMinutes());
        // 5 minutes after the left side started: 300_000 ms, under request code 1000.
        assertAbout(started + 300_000, alarmAt(1000));

        timer.findViewById(R.id.rightButton).performClick();
        timer.findViewById(R.id.saveButton).performClick();
        Entity feed = stored(0);
        // Left then right gives "0,1,"; saving sets the reminder 3600 s after the start, drops the
        // interval alarm and clears the running flag.
        assertEquals("0,1,", feed.getRootBreastFeeding());
        assertAbout(feed.getStartTime().getTime() + 3_600_000, alarmAt(0));
        assertNull(alarmAt(1000));
        assertFalse(prefs.getMilkTimerPref().isBfStart());
    }

    @Test
    public void anIntervalPickedPastItsLengthFiresAtTheNextMultiple() {
        MilkTimerPref pref = prefs.getMilkTimerPref();
        pref.setBfStart(true);                  // a left side running for 430 s
        pref.setBfStartTimerDate(new Date(System.currentTimeMillis() - 430_000));
        pref.setBfTimerCurrentSecond(430);
        pref.setBfTimerLeftSecond(430);
        pref.setBfTimerSecond(430);
        pref.setBfTimerCurrent(true);
        pref.setBfTimerStartBreast("0,");
        pref.setBfTimerDate(new Date());
        prefs.saveMilkTimerPref(pref);
        // Built directly, the screen restores the running left side from these preferences instead
        // of from a button press.
        BreastfeedingActivity timer = Robolectric.buildActivity(BreastfeedingActivity.class).setup().get();
        long now = System.currentTimeMillis();
        timer.onNumberSelected(5);
        // Trace: 430 s have run and the interval is 300 s; 430 is past the first multiple, so the
        // next is 600 s, 170 s from now.
        assertAbout(now + 170_000, alarmAt(1000));   // 600 s, not 300 + 290
    }

    @Test
    public void pumpSwitchedToTheLeftWhileRunningKeepsTheModeFixed() {
        MilkTimerPref pref = prefs.getMilkTimerPref();
        pref.setPumpStart(true);                // the right side running for a minute
        pref.setBfPumpStartTimerDate(new Date(System.currentTimeMillis() - 60_000));
        pref.setBfTimerCurrent(false);
        pref.setBfTimerRightSecond(60);
        pref.setBfTimerCurrentSecond(60);
        pref.setBfTimerStartBreast("1,");
        pref.setBfTimerDate(new Date());
        pref.setCounterCount(60);
        // Both-sides switch off and isBoth false make this a single-side session.
        pref.setPumpBothSwitch(false);
        pref.setIsBoth(false);
        prefs.saveMilkTimerPref(pref);
        PumpActivity timer = Robolectric.buildActivity(PumpActivity.class).setup().get();
        // Switching to the left while the right runs must leave both mode buttons disabled.
        timer.findViewById(R.id.leftButton).performClick();
        assertFalse(timer.findViewById(R.id.rb_on).isEnabled());
        assertFalse(timer.findViewById(R.id.rb_off).isEnabled());
    }

    @Test
    public void pumpTimerInBothModeSavesTheSummedAmount() {
        PumpActivity timer = openFromMain(R.id.fab_pump_timer, PumpActivity.class);
        // rb_on selects both-sides mode before the start.
        timer.findViewById(R.id.rb_on).performClick();
        timer.findViewById(R.id.startButton).performClick();
        assertFalse(timer.findViewById(R.id.rb_off).isEnabled());   // the mode is fixed while running
        ((EditText) timer.findViewById(R.id.leftAmountText)).setText("50.5");
        ((EditText) timer.findViewById(R.id.rightAmountText)).setText("70");
        timer.findViewById(R.id.saveButton).performClick();

        Entity pump = stored(5);
        assertEquals(50.5f, pump.getLeftAmount(), 0f);
        assertEquals(70f, pump.getRightAmount(), 0f);
        // The amount is the sum 50.5 + 70 = 120.5, and rootBreastFeeding "3," marks a both-sides
        // run.
        assertEquals(120.5f, pump.getAmount(), 0f);
        assertEquals("3,", pump.getRootBreastFeeding());
        assertAbout(pump.getStartTime().getTime() + 5_400_000, alarmAt(5));
        // The end time is compared in 100-second buckets, so it must have been taken at about the
        // time of the save.
        assertEquals(new Date().getTime() / 100000, pump.getEndTime().getTime() / 100000);
    }

    @Test
    public void timersSetNoIntervalAlarmBeforeTheStartOrWhenAPausedTimerIsReopened() {
        // With no bottle timer started, picking 5 minutes schedules nothing under 2000.
        Robolectric.buildActivity(MilkActivity.class).setup().get().onNumberSelected(5);
        assertNull(alarmAt(2000));                  // the bottle timer was never started

        MilkTimerPref pref = prefs.getMilkTimerPref();
        pref.setMilkStart(true);                    // a bottle timer and a left side, both paused at 2 minutes
        pref.setBfMilkStartTimerDate(new Date(System.currentTimeMillis() - 600_000));
        pref.setBfStart(true);
        pref.setBfStartTimerDate(new Date(System.currentTimeMillis() - 600_000));
        pref.setBfTimerCurrent(true);
        pref.setBfTimerCurrentSecond(120);
        pref.setCounterCount(120);
        pref.setBfTimerPause(true);
        pref.setBfTimerDate(new Date());
        pref.setBfAlarmMinutes(5);
        prefs.saveMilkTimerPref(pref);
        // Reopening both paused screens must schedule neither interval alarm, though 5 minutes is
        // set for breastfeeding.
        Robolectric.buildActivity(MilkActivity.class).setup();
        Robolectric.buildActivity(BreastfeedingActivity.class).setup();
        assertNull(alarmAt(2000));
        assertNull(alarmAt(1000));
    }

    @Test
    public void pumpRightSideResumedAfterABothPauseIsRecordedAndAnAmountThatIsNoNumberSavesZero() {
        MilkTimerPref pref = prefs.getMilkTimerPref();
        pref.setPumpStart(true);                    // both sides paused after a minute
        pref.setBfPumpStartTimerDate(new Date(System.currentTimeMillis() - 60_000));
        pref.setPumpBothSwitch(true);
        pref.setIsBoth(true);
        pref.setBfTimerPause(true);
        pref.setBfTimerCurrent(false);
        pref.setBfTimerCurrentSecond(60);
        pref.setBfTimerStartBreast("3,");
        pref.setBfTimerDate(new Date());
        pref.setCounterCount(60);
        prefs.saveMilkTimerPref(pref);
        PumpActivity timer = Robolectric.buildActivity(PumpActivity.class).setup().get();
        // rb_off leaves both-sides mode, then the right side resumes, so its "1," is appended to
        // the earlier "3,".
        timer.findViewById(R.id.rb_off).performClick();
        timer.findViewById(R.id.rightButton).performClick();
        ((EditText) timer.findViewById(R.id.leftAmountText)).setText(".");
        ((EditText) timer.findViewById(R.id.rightAmountText)).setText("40");
        // A lone "." is no number, so the left amount saves as 0 and the total is 0 + 40 = 40.
        timer.findViewById(R.id.saveButton).performClick();

        Entity pump = stored(5);
        assertEquals("3,1,", pump.getRootBreastFeeding());
        assertEquals(0f, pump.getLeftAmount(), 0f);
        assertEquals(40f, pump.getAmount(), 0f);
    }

    @Test
    public void aClosedTimerScreenNoLongerReloadsTheSavedTimer() {
        ActivityController<MilkActivity> bottle = Robolectric.buildActivity(MilkActivity.class).setup();
        ActivityController<BreastfeedingActivity> breast = Robolectric.buildActivity(BreastfeedingActivity.class).setup();
        ActivityController<PumpActivity> pump = Robolectric.buildActivity(PumpActivity.class).setup();
        bottle.pause().stop().destroy();
        assertTrue(MainActivity.alarmActive);       // the other two screens are still open
        breast.pause().stop().destroy();
        pump.pause().stop().destroy();

        // The preferences now describe running timers with a memo, as another screen would leave
        // them.
        MilkTimerPref pref = prefs.getMilkTimerPref();
        pref.setMilkStart(true);                    // timers started later from other screens
        pref.setBfStart(true);
        pref.setPumpStart(true);
        pref.setBfTimerPause(true);
        pref.setBfTimerDate(new Date());
        pref.setBfTimerMemo("later");
        prefs.saveMilkTimerPref(pref);
        // After the restart broadcast, each destroyed screen's memo field must stay empty rather
        // than show "later".
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("restart_timer"));
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity closed : new Activity[] {bottle.get(), breast.get(), pump.get()}) {
            assertEquals("", ((EditText) closed.findViewById(R.id.editText)).getText().toString());
        }
    }
}
