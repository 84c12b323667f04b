/*
 * Exercises each record editor. An editor is opened either as the main screen's add buttons start
 * it, or with an intent carrying a stored record's id and type. The tests drive its pickers and
 * fields, then read the result back from the default Realm. The setup makes "baby-1" the chosen
 * baby, so records saved from the add path carry that user id. The dialog helpers drain the main
 * looper before looking a dialog up, so a pending dialog fragment is attached by then.
 * pickDateTime is shared with the CSV export test, while record and chooseBaby come from
 * MainScreenTest.
 */
package com.obnefen.milktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.obnefen.milktime.activity.EditVariousMemoActivity;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.AlarmScheduler;
import com.obnefen.milktime.module.PreferenceStore;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

/** Each record editor, new from the main screen's add button and again with the record's id. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Before
    public void chooseBaby() {
        // Writes "baby-1" into the saved app status, which is what the editors read as the current
        // baby.
        MainScreenTest.chooseBaby("baby-1");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the main screen, taps one of its add buttons and checks that the started intent names
     * the expected editor. It then builds that editor from the very same intent, so the editor
     * receives exactly the extras the main screen set.
     */
    private static <T extends Activity> T openNew(int button, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Opens an editor the way an existing record is edited. The "id" extra names the record and
     * EXTRA_UID carries its type.
     */
    private static <T extends Activity> T openStored(Class<T> screen, Entity record) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", record.realmGet$id())
                .putExtra(Intent.EXTRA_UID, record.getType());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Runs a fresh query on each call, so results always reflect the saves made before it.
     */
    private static List<Entity> stored(int type) {
        return Realm.getDefaultInstance().where(Entity.class).equalTo("type", type).findAll();
    }

    /** Picks hours and minutes in the time dialog the screen showed under this tag. */
    private static void pickTime(Activity screen, String tag, int hours, int minutes) {
        // Draining the looper first lets the time dialog fragment be attached before the lookup by
        // tag.
        idle();
        // These time dialogs are platform fragments, so they are found through getFragmentManager,
        // not the support manager.
        android.app.DialogFragment dialog = (android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        ((NumberPicker) dialog.getView().findViewById(R.id.hour)).setValue(hours);
        ((NumberPicker) dialog.getView().findViewById(R.id.minutes)).setValue(minutes);
        ((Button) dialog.getView().findViewById(R.id.button_ok)).performClick();
    }

    @Test
    public void bottleRecordTakesThePickedDurationAndIsEditedInPlace() {
        EditMilkActivity editor = openNew(R.id.fab_milk, EditMilkActivity.class);
        // Save starts disabled on a new bottle record, before any duration has been picked.
        assertFalse(editor.findViewById(R.id.saveButton).isEnabled());
        editor.findViewById(R.id.endTimeText).performClick();
        // The bottle editor tags its duration dialog the same way the feed editor does. Zero hours
        // and 25 minutes are picked.
        pickTime(editor, "edit_breastfeeding", 0, 25);
        ((EditText) editor.findViewById(R.id.leftAmountText)).setText("90");
        editor.findViewById(R.id.saveButton).performClick();

        // The new record is stored with type 1, the type this test treats as the bottle.
        Entity bottle = stored(1).get(0);
        assertEquals(25, bottle.getMilkTime());
        // 25 minutes is 25 × 60,000 = 1,500,000 ms, so the picked duration also sets the gap
        // between start and end.
        assertEquals(25 * 60_000L, bottle.getEndTime().getTime() - bottle.getStartTime().getTime());
        assertEquals(90f, bottle.getAmount(), 0f);

        // Reopening by id and switching to the milking button rewrites this same record as type 2,
        // so no type-1 record remains.
        EditMilkActivity again = openStored(EditMilkActivity.class, bottle);
        again.findViewById(R.id.rb_milking).performClick();
        ((EditText) again.findViewById(R.id.leftAmountText)).setText("100,5");   // a comma decimal separator
        again.findViewById(R.id.saveButton).performClick();
        assertEquals(0, stored(1).size());
        // The comma in "100,5" is read as a decimal separator, giving 100.5.
        assertEquals(100.5f, stored(2).get(0).getAmount(), 0f);
    }

    @Test
    public void breastfeedingAndPumpRecordsFromTheirEditors() {
        EditBreastFeedingActivity feed = openNew(R.id.fab_breastfeeding, EditBreastFeedingActivity.class);
        feed.findViewById(R.id.endTimeText).performClick();
        // Zero hours and 12 minutes in the duration dialog become the feed's left time of 12.
        pickTime(feed, "edit_breastfeeding", 0, 12);
        feed.findViewById(R.id.saveButton).performClick();
        assertEquals(12, stored(0).get(0).getLeftTime());

        EditPumpActivity pump = openNew(R.id.fab_pump, EditPumpActivity.class);
        EditText left = pump.findViewById(R.id.leftAmountText);
        // The left field has to hold focus first, so that moving focus to the right field later
        // counts as leaving it.
        left.requestFocus();
        left.setText("40");
        ((EditText) pump.findViewById(R.id.rightAmountText)).setText("35");
        pump.findViewById(R.id.rightAmountText).requestFocus();   // leaving the field totals it
        assertTrue(pump.findViewById(R.id.saveButton).isEnabled());
        pump.findViewById(R.id.saveButton).performClick();
        Entity stored = stored(5).get(0);
        // The total 40 + 35 = 75 is stored as the type-5 record's amount, under the chosen baby's
        // id.
        assertEquals(75f, stored.getAmount(), 0f);
        assertEquals("baby-1", stored.getUserId());
    }

    @Test
    public void diaperRecordTakesThePickedStartAndIsDeletedAfterConfirming() {
        EditPooPeeActivity diaper = openNew(R.id.fab_poopee, EditPooPeeActivity.class);
        // Choosing this button stores a diaper kind of 2, as read back below.
        diaper.findViewById(R.id.pooButton).performClick();
        // Tapping the name text opens the shared date-and-time picker for the record's start.
        diaper.findViewById(R.id.nameText).performClick();
        pickDateTime(diaper, 2024, Calendar.MARCH, 5, 6, 45);
        diaper.findViewById(R.id.saveButton).performClick();

        Entity poo = stored(4).get(0);
        assertEquals(2, poo.getPooPeeType());
        // The start is read back in the JVM's default time zone, and the year, hour and minute
        // match the values picked.
        Calendar start = Calendar.getInstance();
        start.setTime(poo.getStartTime());
        assertEquals(2024, start.get(Calendar.YEAR));
        assertEquals(6, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, start.get(Calendar.MINUTE));

        EditPooPeeActivity again = openStored(EditPooPeeActivity.class, poo);
        // Delete first asks for confirmation in an AlertDialog.
        again.findViewById(R.id.deleteButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper lets the delete run after the positive button is pressed.
        idle();
        assertTrue(stored(4).isEmpty());
        // The object held from before is no longer valid once its row is removed, which is how
        // Realm marks deleted objects.
        assertFalse(poo.isValid());
    }

    /** Picks a date and time in the date-and-time picker the screen showed, and confirms. */
    static void pickDateTime(androidx.fragment.app.FragmentActivity screen, int year, int month, int day, int hour, int minute) {
        // Draining the looper first lets the picker fragment be attached under the library's tag
        // before the lookup.
        idle();
        SlideDateTimePicker.PickerDialog picker = (SlideDateTimePicker.PickerDialog)
                screen.getSupportFragmentManager().findFragmentByTag(SlideDateTimePicker.TAG);
        // This picker's dialog is a platform AlertDialog, unlike the appcompat dialogs used
        // elsewhere in these tests.
        android.app.AlertDialog dialog = (android.app.AlertDialog) picker.getDialog();
        ((DatePicker) find(dialog.getWindow().getDecorView(), DatePicker.class)).updateDate(year, month, day);
        // The date and time widgets are located by type, searching the dialog's view tree.
        TimePicker time = (TimePicker) find(dialog.getWindow().getDecorView(), TimePicker.class);
        time.setHour(hour);
        time.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper after confirming lets the screen apply the picked value before the
        // caller continues.
        idle();
    }

    /**
     * Searches depth first and returns the first view that is an instance of the type, the given
     * view included. Returns null when no view matches.
     */
    private static android.view.View find(android.view.View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void sleepWalkAndNoteEditors() {
        EditSleepActivity sleep = openNew(R.id.fab_sleep, EditSleepActivity.class);
        // A sleep record saved without picking anything gets an end equal to its start.
        sleep.findViewById(R.id.saveButton).performClick();
        Entity sleeping = stored(3).get(0);
        assertEquals(sleeping.getStartTime(), sleeping.getEndTime());   // still sleeping

        EditMemoActivity walk = openNew(R.id.fab_walk, EditMemoActivity.class);
        ((EditText) walk.findViewById(R.id.editText)).setText("park");
        walk.findViewById(R.id.saveButton).performClick();
        // The walk note is stored as type 14, with the typed text as its memo.
        assertEquals("park", stored(14).get(0).getMemo());

        EditVariousMemoActivity weight = openNew(R.id.fab_weight, EditVariousMemoActivity.class);
        // With the number field left empty, pressing save stores no weight record of type 8.
        weight.findViewById(R.id.saveButton).performClick();
        assertTrue(stored(8).isEmpty());                                 // an empty number is refused
        ((EditText) weight.findViewById(R.id.number_text_view)).setText("4.2");
        weight.findViewById(R.id.saveButton).performClick();
        Entity stored = stored(8).get(0);
        assertEquals(4.2f, stored.getWeight(), 0.001f);

        // The reopened editor shows the stored weight as "4.2", and the comma in "4,5" is read as
        // a decimal point.
        EditVariousMemoActivity edited = openStored(EditVariousMemoActivity.class, stored);
        assertEquals("4.2", ((EditText) edited.findViewById(R.id.number_text_view)).getText().toString());
        ((EditText) edited.findViewById(R.id.number_text_view)).setText("4,5");
        edited.findViewById(R.id.saveButton).performClick();
        // The edit rewrites the weight in place, so there is still exactly one type-8 record and
        // no type-7 record appears.
        assertEquals(1, stored(8).size());
        assertEquals(4.5f, stored(8).get(0).getWeight(), 0.001f);
        assertNull(Realm.getDefaultInstance().where(Entity.class).equalTo("type", 7).findFirst());
    }

    @Test
    public void eachRecordOfTheDayIsEditedFromItsRowInTheList() {
        // Today at midnight, so the hour offsets below all fall on the day the main screen shows.
        org.joda.time.LocalDateTime today = new org.joda.time.LocalDateTime().withTime(0, 0, 0, 0);
        // One record per listed type, an hour apart starting at 01:00, which gives eight rows on
        // today's list.
        int[] types = {0, 1, 3, 4, 5, 6, 9, 14};
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (int i = 0; i < types.length; i++) {
            Entity e = MainScreenTest.record(realm, "r" + types[i], "baby-1", types[i], today.withTime(1 + i, 0, 0, 0));
            // Every record gets the same time, amount and diaper-kind values, so each editor finds
            // whichever values it reads.
            e.setLeftTime(5);
            e.setLeftAmount(10);
            e.setAmount(10);
            e.setPooPeeType(2);
        }
        realm.commitTransaction();

        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        android.widget.ListView list = controller.get().findViewById(R.id.listView);
        // All eight records appear as rows on today's list.
        assertEquals(types.length, list.getAdapter().getCount());
        for (int position = 0; position < types.length; position++) {
            // A row tap starts its editor with the record's id in the "id" extra.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            Intent intent = shadowOf(controller.get()).getNextStartedActivity();
            String id = intent.getStringExtra("id");
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) classFor(intent);
            Activity editor = Robolectric.buildActivity(screen, intent).setup().get();
            ((EditText) editor.findViewById(R.id.editText)).setText("edited " + id);
            // Each of these editors is expected to have a memo field with id editText, and to
            // finish once saved.
            editor.findViewById(R.id.saveButton).performClick();
            assertTrue(screen.getSimpleName(), editor.isFinishing());
            assertEquals("edited " + id, realm.where(Entity.class).equalTo("id", id).findFirst().getMemo());
            controller.pause().resume();                 // the fragment takes taps again once resumed
        }
        // Editing never added a record, so the total stays at eight.
        assertEquals(types.length, realm.where(Entity.class).count());
    }

    @Test
    public void cancellingADeleteKeepsTheFeedReminder() {
        // Each of the three feed reminder intervals is set to 3600 seconds before the editors are
        // opened.
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        MilkTimerPref pref = prefs.getMilkTimerPref();
        pref.setSettingAlarmBf(3600);
        pref.setSettingAlarmBottle(3600);
        pref.setSettingAlarmPump(3600);
        prefs.saveMilkTimerPref(pref);
        // Three hours ago, so these records are older than anything the reminders would follow.
        org.joda.time.LocalDateTime earlier = new org.joda.time.LocalDateTime().minusHours(3);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Records of type 0, 2 and 5, paired by index with the feed, bottle and pump editors
        // below.
        Entity[] records = {MainScreenTest.record(realm, "bf", "baby-1", 0, earlier),
                MainScreenTest.record(realm, "milking", "baby-1", 2, earlier), MainScreenTest.record(realm, "pump", "baby-1", 5, earlier)};
        realm.commitTransaction();
        // Each editor opens the record at the same index in the records array.
        Class<?>[] editors = {EditBreastFeedingActivity.class, EditMilkActivity.class, EditPumpActivity.class};
        AlarmScheduler alarms = new AlarmScheduler(RuntimeEnvironment.getApplication());
        for (int i = 0; i < editors.length; i++) {
            // The reminder's request code is the record's type.
            int code = records[i].getType();
            alarms.scheduleAtOffset(new Date(), 600, code);      // the reminder set at the last save
            // alarmAt gives the time scheduled for this code. The test only needs that time to be
            // unchanged after the cancel.
            Long reminder = TimerTest.alarmAt(code);
            @SuppressWarnings("unchecked")
            Activity editor = openStored((Class<? extends Activity>) editors[i], records[i]);
            editor.findViewById(R.id.deleteButton).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            // Cancelling leaves the record in place.
            assertTrue(records[i].isValid());
            assertEquals(reminder, TimerTest.alarmAt(code));
        }
        // Confirming the delete on the milking record does remove it.
        openStored(EditMilkActivity.class, records[1]).findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(records[1].isValid());
    }

    @Test
    public void recordsWithoutTheirTimesOpenInEachEditor() {
        // Each type is paired by index with the editor that opens it.
        int[] types = {0, 1, 3, 4, 5, 6, 11};
        Class<?>[] editors = {EditBreastFeedingActivity.class, EditMilkActivity.class, EditSleepActivity.class,
                EditPooPeeActivity.class, EditPumpActivity.class, EditMemoActivity.class, EditVariousMemoActivity.class};
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (int type : types) {
            // Only the id, baby and type are set, so these records carry no start or end time.
            Entity e = realm.createObject(Entity.class);
            e.realmSet$id("no-times-" + type);
            e.setUserId("baby-1");
            e.setType(type);
        }
        realm.commitTransaction();
        for (int i = 0; i < types.length; i++) {
            Entity record = realm.where(Entity.class).equalTo("type", types[i]).findFirst();
            @SuppressWarnings("unchecked")
            Activity editor = openStored((Class<? extends Activity>) editors[i], record);
            // No editor finishes straight away on a record without times.
            assertFalse(editor.isFinishing());
        }
        // the note's end falls back to the start shown, so a start picked later than it is taken
        EditMemoActivity note = openStored(EditMemoActivity.class, realm.where(Entity.class).equalTo("type", 6).findFirst());
        note.findViewById(R.id.nameText).performClick();
        // A start in 2030, later than the start the editor was showing.
        pickDateTime(note, 2030, Calendar.MARCH, 5, 6, 45);
        note.findViewById(R.id.saveButton).performClick();
        Entity saved = realm.where(Entity.class).equalTo("type", 6).findFirst();
        assertEquals(saved.getStartTime(), saved.getEndTime());
    }

    /**
     * Turns the intent's component name into a class so the editor can be built. A missing class
     * fails the test.
     */
    private static Class<?> classFor(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
