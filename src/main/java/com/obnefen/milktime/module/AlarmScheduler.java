/*
 * Schedules, through AlarmManager, one reminder per record type: the time is a configured number
 * of seconds after that type's latest entry, or after a later time the caller passes.
 * scheduleAlarm reads the seconds from PreferenceStore and the latest start time from EntityQuery,
 * then hands the chosen base time to scheduleAtOffset and setExactAlarm. Each alarm is a broadcast
 * PendingIntent whose request code equals the record type. An alarm is replaced by cancelling and
 * then setting again under the same code.
 */
package com.obnefen.milktime.module;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obnefen.milktime.AlarmBroadcastReceiver;
import com.obnefen.milktime.model.MilkTimerPref;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;

public class AlarmScheduler {

    Context context;
    private final PreferenceStore prefStore;

    public AlarmScheduler(Context context) {
        this.context = context;
        this.prefStore = new PreferenceStore(context);
    }

    /**
     * Builds a PendingIntent for the given request code
     */
    private PendingIntent createPendingIntent(int requestCode) {
        Intent alarmIntent = new Intent(context, AlarmBroadcastReceiver.class);
        alarmIntent.putExtra("REQUEST_CODE", requestCode);

        return PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancel a specific alarm by request code
     */
    public void cancelAlarm(int requestCode) {
        PendingIntent alarmIntent = createPendingIntent(requestCode);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Cancel all alarms
     */
    public void cancelAll() {
        // Cancels six fixed request codes. The last three are the record types that scheduleAlarm
        // schedules under their own type numbers.
        cancelAlarm(1000);
        cancelAlarm(2000);
        cancelAlarm(3000);
        cancelAlarm(0);
        cancelAlarm(2);
        cancelAlarm(5);
    }

    /**
     * Schedules the alarm for the given type based on its latest entry
     */
    public void scheduleAlarm(
            int type,
            Date lastTime,
            boolean deleted,
            Realm realm) {

        MilkTimerPref timerPref = prefStore.getMilkTimerPref();

        // Only types 0, 2 and 5 have an alarm setting. Any other type returns before anything is
        // cancelled or set.
        int alarmSeconds = 0;
        switch (type) {
            case 0:
                alarmSeconds = timerPref.getSettingAlarmBf();
                break;
            case 2:
                alarmSeconds = timerPref.getSettingAlarmBottle();
                break;
            case 5:
                alarmSeconds = timerPref.getSettingAlarmPump();
                break;
            default: return;
        }

        // A setting of zero or below leaves any existing alarm in place, because the cancel below
        // is never reached.
        if (alarmSeconds > 0) {
            Date startDate = null;
            EntityQuery eQuery = new EntityQuery(realm);

            // Type 2 takes the newest start among types 2 and 1, so an entry of either type moves
            // this alarm.
            if (type == 2) {
                startDate = eQuery.getLastStartTimeOfEitherType(type, 1);
            } else {
                startDate = eQuery.getLastStartTime(type);
            }

            // The old alarm is cancelled only when an entry exists. The offset runs from the later
            // of lastTime and the entry's start, except that a deleted entry always uses the start.
            // For example, a start of 10:00 with lastTime 10:30 and 10800 seconds gives 13:30.
            if (startDate != null) {
                cancelAlarm(type);
                if (deleted) {
                    scheduleAtOffset(startDate, alarmSeconds, type);
                } else if (lastTime == null) {
                    scheduleAtOffset(startDate, alarmSeconds, type);
                } else {
                    int result = lastTime.compareTo(startDate);
                    if (result >= 0) {
                        scheduleAtOffset(lastTime, alarmSeconds, type);
                    } else if (result < 0) {
                        scheduleAtOffset(startDate, alarmSeconds, type);
                    }
                }
            }
        }
    }

    /**
     * Sets an exact alarm at the given Date if it lies in the future
     */
    public void setExactAlarm(Date schedulerDate, int requestCode) {
        if (schedulerDate != null) {
            Date now = new Date();

            if (schedulerDate.compareTo(now) > 0) {
                PendingIntent alarmIntent = createPendingIntent(requestCode);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // On API 21 and up the alarm is set as an alarm clock, with no show intent. Older
                // versions use an exact RTC_WAKEUP alarm at the same wall-clock time.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    alarmManager.setAlarmClock(
                            new AlarmManager.AlarmClockInfo(schedulerDate.getTime(), null),
                            alarmIntent
                    );
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, schedulerDate.getTime(), alarmIntent);
                }
            }
        }
    }

    /**
     * Adds the offset in seconds through Calendar. For example, a start of 08:00 and 5400 seconds
     * asks for 09:30. startDate must not be null.
     */
    public void scheduleAtOffset(Date startDate, int offsetSeconds, int requestCode) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate.getTime());
        calendar.add(Calendar.SECOND, offsetSeconds);

        setExactAlarm(calendar.getTime(), requestCode);
    }
}
