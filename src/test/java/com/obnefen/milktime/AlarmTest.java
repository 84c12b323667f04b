/*
 * Robolectric tests that fire the alarm receiver and the alarm activity directly with a
 * REQUEST_CODE extra, then check the notification posted, the text shown, the alarm scheduled
 * again and the restart broadcast. The setup stores the two intervals the texts and the schedule
 * depend on, 5 minutes and 1 minute, before each test.
 */
package com.obnefen.milktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What a fired alarm shows: a notification (Android 10 and later) or the full-screen alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void intervals() {
        // The intervals are saved before each test; as the assertions show, code 1000 reads the
        // 5-minute one and code 2000 the 1-minute one.
        PreferenceStore prefs = new PreferenceStore(app);
        MilkTimerPref pref = prefs.getMilkTimerPref();
        pref.setBfAlarmMinutes(5);
        pref.setMilkAlarmMinutes(1);
        prefs.saveMilkTimerPref(pref);
    }

    /**
     * Runs onReceive synchronously and returns the first posted notification that is not a group
     * summary and has a tap intent. cancelAll clears the manager, so a later call in the same test
     * finds only its own notification; when none matches, the test fails.
     */
    private Notification fire(int requestCode) {
        new AlarmBroadcastReceiver().onReceive(app, new Intent(app, AlarmBroadcastReceiver.class).putExtra("REQUEST_CODE", requestCode));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0 && n.contentIntent != null) {
                manager.cancelAll();
                return n;
            }
        }
        throw new AssertionError("no notification");
    }

    @Test
    public void feedReminderAndIntervalAlarmPostNotificationsThatOpenTheMainScreen() {
        // Code 0 is the feed reminder, and its tap intent carries the same code back to
        // MainActivity.
        Notification feed = fire(0);
        assertEquals(app.getString(R.string.Alarm), feed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.BreastFeedingTime), feed.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("alarm", feed.getChannelId());
        Intent tap = shadowOf(feed.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(0, tap.getIntExtra("REQUEST_CODE", -1));

        // The interval texts use singular and plural forms: 5 gives minutes, 1 gives minute.
        assertEquals("5 minutes have passed", fire(1000).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("1 minute has passed", fire(2000).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void fullScreenAlarmReschedulesTheIntervalAndRestartsTheTimer() {
        final List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("restart_timer"));
        // Robolectric's player must be told what a sound it opens is like
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Taken before the activity is built, so the expected next alarm is now plus 300000 ms (5
        // minutes), within the 3000 ms allowed for setup time.
        long now = System.currentTimeMillis();
        Intent intent = new Intent(app, AlarmNotificationActivity.class).putExtra("REQUEST_CODE", 1000);
        AlarmNotificationActivity alarm = Robolectric.buildActivity(AlarmNotificationActivity.class, intent).setup().get();

        assertEquals("5 minutes have passed", ((AnimatingTextView) alarm.findViewById(R.id.animatingTextView)).getText().toString());
        // null here means no alarm is scheduled for code 1000.
        Long next = TimerTest.alarmAt(1000);
        assertTrue(next != null && Math.abs(next - (now + 300_000)) < 3000);
        // Exactly one restart_timer broadcast is sent while the activity starts.
        assertEquals(1, received.size());
        // Tapping the layout closes the alarm screen.
        alarm.findViewById(R.id.linerLayout).performClick();
        assertTrue(alarm.isFinishing());
    }
}
