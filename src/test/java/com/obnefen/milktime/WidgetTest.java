/*
 * Robolectric tests that place the app's two home-screen widget layouts on the shadow
 * AppWidgetManager and check what they show and what their buttons start, against Realm records
 * seeded before each test. The setup saves an app status whose user is hana, then writes four
 * records in one transaction: three of hana's around a feed two hours ago and one of ben's. Each
 * test creates widgets and reads their TextViews through text(). After a click it idles the main
 * looper, so the posted broadcast or activity start runs before the asserts.
 */
package com.obnefen.milktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.module.TimeUtils;
import com.obnefen.milktime.widget.AppWidget;
import com.obnefen.milktime.widget.AppWidgetSmall;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * Two hours before the test instance is built; the seeded times are offsets from it, so the
     * formula record is the oldest and the milking record, thirty minutes later, the newest.
     */
    private final LocalDateTime feed = new LocalDateTime().minusHours(2).withMillisOfSecond(0);

    @Before
    public void babyWithRecords() {
        AppStatus status = new AppStatus();
        status.setUserId("hana");
        new PreferenceStore(app).saveAppStatus(status);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        MainScreenTest.record(realm, "bf", "hana", 0, feed);
        MainScreenTest.record(realm, "formula", "hana", 1, feed.minusHours(1));
        MainScreenTest.record(realm, "milking", "hana", 2, feed.plusMinutes(30));
        // Same start as hana's feed but another user, so a widget that ignored the current user
        // would have a second record to pick.
        MainScreenTest.record(realm, "other", "ben", 3, feed);
        realm.commitTransaction();
    }

    /**
     * Fails with an exception if the id is absent from the layout or names a view that is not a
     * TextView.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void updateFillsTheLatestRecordsOfTheBaby() {
        // Creating the widget runs the provider's update, so the returned view already carries the
        // record text.
        View widget = widgets.getViewFor(widgets.createWidget(AppWidget.class, R.layout.app_widget));
        String expected = TimeUtils.formatDateTime(feed.toDate()) + " " + TimeUtils.formatSince(feed.toDate(), app.getResources());
        assertEquals(expected, text(widget, R.id.breast_feeding_text));
        assertTrue(text(widget, R.id.milk_text).startsWith(TimeUtils.formatDateTime(feed.plusMinutes(30).toDate())));
        assertEquals("", text(widget, R.id.sleep_text));

        View small = widgets.getViewFor(widgets.createWidget(AppWidgetSmall.class, R.layout.app_widget_small));
        // The small layout reuses the breast_feeding_text id, but it is expected to show the
        // newest of hana's records, the milking at feed plus thirty minutes, not the feed itself.
        assertTrue(text(small, R.id.breast_feeding_text).startsWith(TimeUtils.formatDateTime(feed.plusMinutes(30).toDate())));
    }

    @Test
    public void refreshOnTheFirstOfTwoSmallWidgetsShowsANewRecord() {
        int first = widgets.createWidget(AppWidgetSmall.class, R.layout.app_widget_small);
        widgets.createWidget(AppWidgetSmall.class, R.layout.app_widget_small);
        LocalDateTime now = new LocalDateTime().withMillisOfSecond(0);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        MainScreenTest.record(realm, "new", "hana", 0, now);
        realm.commitTransaction();

        // The click fires the button's pending intent; idling the main looper delivers it before
        // the text is read again.
        widgets.getViewFor(first).findViewById(R.id.refresh_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(widgets.getViewFor(first), R.id.breast_feeding_text).startsWith(TimeUtils.formatDateTime(now.toDate())));
    }

    @Test
    public void leftButtonOpensTheBreastfeedingTimerRunningOnTheLeft() {
        View widget = widgets.getViewFor(widgets.createWidget(AppWidget.class, R.layout.app_widget));
        widget.findViewById(R.id.left_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MilkTimerPref pref = new PreferenceStore(app).getMilkTimerPref();
        // Both flags must already be set by the widget click, before any MainActivity exists.
        assertTrue(pref.isBfStart() && pref.isBfTimerCurrent());

        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // MainActivity built from the widget's intent is expected to pass straight on to the
        // breastfeeding timer screen.
        Intent timer = shadowOf(screen).getNextStartedActivity();
        assertEquals(BreastfeedingActivity.class.getName(), timer.getComponent().getClassName());
        BreastfeedingActivity bf = Robolectric.buildActivity(BreastfeedingActivity.class, timer).setup().get();
        assertTrue(bf.findViewById(R.id.saveButton).isEnabled());
        bf.findViewById(R.id.saveButton).performClick();
        // The newest type 0 record of hana is the one just saved, since the seeded feed started
        // two hours earlier.
        assertEquals("0,", Realm.getDefaultInstance().where(com.obnefen.milktime.model.Entity.class)
                .equalTo("type", 0).equalTo("userId", "hana").sort("startTime", io.realm.Sort.DESCENDING).findFirst().getRootBreastFeeding());
    }
}
