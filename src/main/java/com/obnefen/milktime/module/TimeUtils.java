/*
 * Static helpers for time arithmetic on Date and for turning minute and second differences into
 * localized text. Differences come from secondsBetween, which gives the first date minus the
 * second in whole seconds and returns 0 when either date is null. diffMinutes then truncates that
 * to minutes, and the formatters pick minute, hour-and-minute or whole-day wording from the
 * result.
 */
package com.obnefen.milktime.module;

import android.content.Context;
import android.content.res.Resources;

import com.obnefen.milktime.R;

import org.apache.commons.lang3.time.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    /**
     * Adds hours, minutes and seconds to a Date object
     *
     * @param date    The original Date
     * @param hours   Hours to add
     * @param minutes Minutes to add
     * @param seconds Seconds to add
     * @return A new Date object with the time added
     */
    public static Date addTime(Date date, int hours, int minutes, int seconds) {
        if (date == null) {
            return null;
        }

        long time = date.getTime();
        // Adds the three parts as milliseconds to the epoch time. Negative arguments move the date
        // back.
        time += hours * 60 * 60 * 1000;
        time += minutes * 60 * 1000;
        time += seconds * 1000;

        return new Date(time);
    }

    public static String formatMinutes(Context _context, int minutes) {
        // Below one hour the result is the minute count plus the Min string. From one hour up, the
        // plural hour string is followed by the remaining minutes: 135 gives the text for 2 hours,
        // then "15" and Min.
        if (minutes == 0) {
            return "0" + _context.getString(R.string.Min);
        } else {
            int hours = minutes / 60;
            if (hours > 0) {
                String hourStr = _context.getResources().getQuantityString(R.plurals.plural_hour, hours, hours);
                return hourStr + (minutes - hours * 60) + _context.getString(R.string.Min);
            }

            return minutes + _context.getString(R.string.Min);
        }
    }

    public static Date addOneMinute(Date date) {
        return addMinutes(date, 1);
    }

    public static Date addMinutes(Date date, int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    public static String formatHoursMinutes(Resources resources, long theMin) {
        String result = "";
        if (theMin == 0) {
            result = resources.getString(R.string.hourMinCom, 0, 0);
        } else if (theMin >= 60) {
            long hour = theMin / 60;
            long min = theMin - hour * 60;

            // From 24 hours on, only whole days are shown and leftover hours are dropped. For
            // example, 1500 minutes is 25 hours, which shows as 1 day.
            if (hour >= 24) {
                long day = hour / 24;
                result = resources.getQuantityString(R.plurals.plural_days, (int) day, day);
            } else {
                result = resources.getString(R.string.hourMinCom, hour, min);
            }
        } else {
            result = resources.getString(R.string.hourMinCom, 0, theMin);
        }
        return result;
    }

    public static String formatTimeAgo(Date startTime, Date endTime, Resources resources, boolean isKeyword) {
        long theMin = diffMinutes(startTime, endTime);
        return formatElapsedText(startTime, endTime, resources, isKeyword, theMin);
    }

    /**
     * isKeyword picks the "ago" forms, such as Now, minutesAgo, hourAgo and plural_daysAgo,
     * instead of plain durations. theMin is taken as given and is not recomputed from the dates.
     */
    public static String formatElapsedText(Date startTime, Date endTime, Resources resources, boolean isKeyword, long theMin) {
        String result = "";
        if (theMin == 0) {
            if (isKeyword) {
                result = resources.getString(R.string.Now);
            } else {
                // A difference under one minute between different dates still reads as 1 minute.
                // Only identical dates give zero hours and minutes.
                if (startTime.compareTo(endTime) != 0) {
                    result = resources.getString(R.string.minutes, 1);
                } else {
                    result = resources.getString(R.string.hourMin, 0, 0);
                }
            }
        } else if (theMin >= 60) {
            long hour = theMin / 60;
            long min = theMin - hour * 60;

            if (hour >= 24) {
                long day = hour / 24;
                if (isKeyword) {
                    result = resources.getQuantityString(R.plurals.plural_daysAgo, (int) day, day);
                } else {
                    result = resources.getQuantityString(R.plurals.plural_days, (int) day, day);
                }
            } else {
                if (isKeyword) {
                    result = resources.getString(R.string.hourAgo, hour, min);
                } else {
                    result = resources.getString(R.string.hourMin, hour, min);
                }
            }
        } else {
            if (isKeyword) {
                // A negative difference, meaning the dates are in reverse order, shows as "--" in
                // keyword form. Without the keyword the negative count is printed as is.
                if (theMin < 0) {
                    result = "--";
                } else {
                    result = resources.getString(R.string.minutesAgo, theMin < 1 ? 1 : theMin);
                }
            } else {
                result = resources.getString(R.string.minutes, theMin);
            }
        }
        return result;
    }

    public static long diffMinutes(Date startTime, Date endTime) {
        long theSeconds = secondsBetween(startTime, endTime);
        // Division truncates toward zero: 119 seconds gives 1 minute and -119 gives -1.
        return theSeconds == 0 ? 0 : theSeconds / 60;
    }

    public static String formatSince(Date date, Resources resources) {
        // Now comes first, so a past date gives a positive difference and an "ago" text.
        return formatTimeAgo(new Date(), date, resources, true);
    }

    public static long secondsSince(Date date) {
        return secondsBetween(new Date(), date);
    }

    public static long secondsBetween(Date obj1, Date obj2) {
        if (obj2 != null && obj1 != null) {
            long diff = obj1.getTime() - obj2.getTime();
            return diff / (1000);
        } else {
            return 0;
        }
    }

    public static Date addTwelveMinutes(Date date) {
        return DateUtils.addMinutes(date, 12);
    }

    public static String formatTime(Date theDate) {
        return formatDate(theDate, "HH:mm");
    }

    public static String formatDate(Date theDate, String toFormat) {
        if (theDate == null || toFormat == null) {
            return "";
        }

        // Uses the device's default locale and time zone for both the digits and the clock.
        SimpleDateFormat sdf = new SimpleDateFormat(toFormat);
        return sdf.format(theDate).toString();
    }

    public static String formatDateTime(Date theDate) {
        return formatDate(theDate, "MM/dd HH:mm");
    }

    public static Date addFiveMinutes(Date date) {
        return DateUtils.addMinutes(date, 5);
    }

    /**
     * Counts whole days from start to end, truncated. A gap of 1.9 days counts as 1, and an end
     * before start gives zero or a negative count, so the check passes. Both dates must be
     * non-null.
     */
    public static boolean isWithinDays(Date start, Date end, int days){
        long from = start.getTime();
        long to = end.getTime();

        long diff = to - from;
        long daysDiff = diff / (1000 * 60 * 60 * 24);

        return daysDiff <= days;
    }
}
