/*
 * Works out calendar weeks that start on Monday at midnight, using Joda-Time LocalDateTime values.
 * The constructor must run first in a screen, since init starts JodaTimeAndroid with the Activity
 * before any LocalDateTime is made. The static helpers getDayOfWeekIndex and getWeekStart then map
 * a date to its Monday, and startOfDay drops the time of day.
 */
package com.obnefen.milktime.utils;

import android.app.Activity;

import java.util.Calendar;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDateTime;

public class WeekCalendar {
    private Activity activity;
    private LocalDateTime weekStart;

    public WeekCalendar(Activity activity){
        this.activity = activity;
        init();
    }

    private void init(){
        JodaTimeAndroid.init(activity);

        LocalDateTime today = new LocalDateTime();
        weekStart = startOfDay(today);
        weekStart = getWeekStart(today);
    }

    private static LocalDateTime startOfDay(LocalDateTime date) {
        return new LocalDateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 0, 0, 0);
    }

    /**
     * @return 0 for Monday, 1 for Tuesday, ... 6 for Sunday
     */
    public static int getDayOfWeekIndex(LocalDateTime date) {
        // Sunday has no case, so it keeps this starting value of 6.
        int index = 6;

        switch (date.dayOfWeek().get()) {
            case DateTimeConstants.MONDAY:
                index = 0;
                break;
            case DateTimeConstants.TUESDAY:
                index = 1;
                break;
            case DateTimeConstants.WEDNESDAY:
                index = 2;
                break;
            case DateTimeConstants.THURSDAY:
                index = 3;
                break;
            case DateTimeConstants.FRIDAY:
                index = 4;
                break;
            case DateTimeConstants.SATURDAY:
                index = 5;
                break;
        }

        return index;
    }

    /**
     * @return the start of the day of the week's Monday
     */
    public static LocalDateTime getWeekStart(LocalDateTime date) {
        LocalDateTime weekStart = null;

        int index = getDayOfWeekIndex(date);
        if (index == 0)
            return startOfDay(date);
        // For Tuesday to Sunday, subtracts index days through java.util.Calendar in the default
        // time zone, then truncates to midnight. A Thursday at 15:20 has index 3 and moves back to
        // Monday at 00:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date.toDate());
        calendar.add(Calendar.DAY_OF_YEAR, -index);
        weekStart = LocalDateTime.fromCalendarFields(calendar);
        return startOfDay(weekStart);
    }

    public LocalDateTime getToday(){
        return startOfDay(new LocalDateTime());
    }
}
