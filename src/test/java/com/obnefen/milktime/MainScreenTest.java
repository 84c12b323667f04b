/*
 * Tests the main screen's first run, its day list and its week strip. It also provides the record
 * and chooseBaby helpers used by the other test classes. record creates a Realm object inside the
 * caller's open transaction, with an end fifteen minutes after its start. The first test follows a
 * fresh start from the main screen through the start screen and the baby info screen. It then
 * seeds records and checks the list rows, the summary line, a week-strip tap and a row tap. The
 * second test seeds three sleep records around the start of the week and moves the week pager back
 * and forward.
 */
package com.obnefen.milktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnefen.milktime.activity.StartActivity;
import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.module.PreferenceStore;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Must be called inside an open transaction, since createObject needs one. Every record spans
     * exactly fifteen minutes, which other tests rely on for end times and durations.
     */
    static Entity record(Realm realm, String id, String baby, int type, LocalDateTime start) {
        Entity e = realm.createObject(Entity.class);
        e.realmSet$id(id);
        e.setUserId(baby);
        e.setType(type);
        e.setStartTime(start.toDate());
        e.setEndTime(start.plusMinutes(15).toDate());
        return e;
    }

    /** The baby that the screens work on, as the baby list or the start screen sets it. */
    static void chooseBaby(String id) {
        // Reads the saved status, replaces only the user id and saves it back, so the other status
        // fields are kept.
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        AppStatus status = prefs.getAppStatus();
        status.setUserId(id);
        prefs.saveAppStatus(status);
    }

    /**
     * Draws the row afresh and joins its start-time and type texts with a space, as in "10:00 "
     * followed by the type name.
     */
    private static String rowText(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.startTime)).getText() + " " + ((TextView) row.findViewById(R.id.ktype)).getText();
    }

    @Test
    public void firstRunCreatesABabyThenTheMainScreenShowsTheChosenDay() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // With no baby saved yet, the main screen sends the user to the start screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());

        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        // Starting without an account opens the baby info screen.
        start.findViewById(R.id.start_without_account_button).performClick();
        Intent userInfo = shadowOf(start).getNextStartedActivity();
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, userInfo).setup().get();
        ((EditText) info.findViewById(R.id.nameText)).setText("Hana");
        // Saving from the menu stores the typed name and finishes the info screen.
        shadowOf(info).clickMenuItem(R.id.menu_save);
        assertTrue(info.isFinishing());
        // The new baby's id is not fixed by the test, so it is read back from the saved status.
        String baby = new PreferenceStore(RuntimeEnvironment.getApplication()).getAppStatus().getUserId();
        assertEquals("Hana", new PreferenceStore(RuntimeEnvironment.getApplication()).getAppStatus().getUserName());

        // today and another day of this week
        LocalDateTime today = new LocalDateTime().withTime(0, 0, 0, 0);
        // Joda gives Monday as 1. On a Monday the other day is Tuesday, on any other day it is the
        // day before, so both days always fall in the same Monday-to-Sunday week.
        LocalDateTime other = today.getDayOfWeek() == 1 ? today.plusDays(1) : today.minusDays(1);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Entity feed = record(realm, "bf", baby, 0, today.withTime(7, 30, 0, 0));
        feed.setLeftTime(40);
        feed.setRightTime(25);
        record(realm, "bottle", baby, 2, today.withTime(9, 0, 0, 0)).setAmount(120);
        record(realm, "diaper", baby, 4, today.withTime(10, 0, 0, 0));
        record(realm, "sleep", baby, 3, other.withTime(13, 0, 0, 0));
        realm.commitTransaction();

        // The pause and resume cycle is what brings the newly saved baby and records into the list
        // here.
        controller.pause().resume();
        idle();
        ListView list = main.findViewById(R.id.listView);
        // Only today's three records are listed, not the sleep record on the other day.
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 is the 10:00 diaper record, so the 07:30 feed is last.
        assertEquals("10:00 " + main.getString(R.string.kType_PooPee), rowText(list, 0));
        // Row 2 is the feed, where 40 + 25 = 65 minutes shows as "1 h 5min".
        assertEquals("1 h 5min", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.totalTime)).getText().toString());
        // The feed and the bottle count as two feeds, with the bottle's 120 ml and the one diaper
        // record.
        assertEquals("3 records · feeds 2 · bottle 120ml · diapers 1",
                ((TextView) main.findViewById(R.id.summary_text)).getText().toString());

        // the week strip: tap the other day on the current page
        ViewPager pager = main.findViewById(R.id.week_pager);
        // For the current page, instantiateItem returns the fragment the pager has already
        // attached.
        Fragment week = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
        // The day cells are ordered Monday to Sunday.
        int[] days = {R.id.mon_txt, R.id.tue_txt, R.id.wen_txt, R.id.thu_txt, R.id.fri_txt, R.id.sat_txt, R.id.sun_txt};
        // Day of week 1 to 7 minus one indexes the cell array. The cell shows the day of the
        // month.
        TextView cell = week.getView().findViewById(days[other.getDayOfWeek() - 1]);
        assertEquals(String.valueOf(other.getDayOfMonth()), cell.getText().toString());
        cell.performClick();
        idle();
        // After the tap, the list shows only the other day's sleep record.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("13:00 " + main.getString(R.string.kType_Sleep), rowText(list, 0));

        // a tap on a row opens its editor with the record's id
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The row tap starts the matching editor with the record's id as an extra.
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(EditSleepActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("sleep", editor.getStringExtra("id"));
    }

    @Test
    public void swipingBackSelectsSundayAndForwardSelectsMondayOfTheWeekEntered() {
        chooseBaby("baby-1");
        // Midnight on Monday of the current week.
        LocalDateTime monday = new LocalDateTime().withTime(0, 0, 0, 0).withDayOfWeek(1);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        record(realm, "this-monday", "baby-1", 3, monday.withTime(10, 0, 0, 0));
        // This record sits on the Sunday of the previous week.
        record(realm, "last-sunday", "baby-1", 3, monday.minusDays(1).withTime(11, 0, 0, 0));
        record(realm, "last-monday", "baby-1", 3, monday.minusWeeks(1).withTime(12, 0, 0, 0));
        realm.commitTransaction();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.week_pager);
        ListView list = main.findViewById(R.id.listView);
        // The pager opens on the current week.
        int thisWeek = pager.getCurrentItem();
        // The pager goes one week back, two back, one forward, then to this week. Per the test's
        // name, going back selects the entered week's Sunday and going forward its Monday. So the
        // list shows 11:00, then nothing, then 12:00, then 10:00.
        int[] pages = {thisWeek - 1, thisWeek - 2, thisWeek - 1, thisWeek};
        String[] shown = {"11:00", null, "12:00", "10:00"};
        for (int i = 0; i < pages.length; i++) {
            // false turns off smooth scrolling, so the page change takes effect at once.
            pager.setCurrentItem(pages[i], false);
            idle();
            assertEquals(shown[i] == null ? 0 : 1, list.getAdapter().getCount());
            if (shown[i] != null) assertEquals(shown[i] + " " + main.getString(R.string.kType_Sleep), rowText(list, 0));
        }
    }
}
