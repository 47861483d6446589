/*
 * Formats and parses timestamps with a new SimpleDateFormat on each call, in the default time
 * zone. Turns a timestamp into a Monday-first weekday number by first truncating it to local
 * midnight through the private calendar helpers.
 */
package com.zenvaria.fairy.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Treats a value with exactly 10 decimal digits as seconds and scales it to milliseconds, e.g.
     * 1700000000 becomes 1700000000000; any other length is returned unchanged.
     */
    private static long normalizeMillis(long timeMillis) {
        String timeString = Long.toString(timeMillis);
        if (timeString.length() == 10) {
            timeMillis = (long) (timeMillis * 1000L);
        }
        return timeMillis;
    }

    public static String formatTime(long timeMillis) {
        return new SimpleDateFormat("HH:mm").format(new Date(timeMillis));
    }

    public static String formatDate(long timeMillis) {
        return new SimpleDateFormat("MM/dd").format(new Date(timeMillis));
    }

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" pattern in the default zone; on a ParseException it prints
     * the stack trace and returns 0.
     */
    public static long parseDateTime(String dateTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Maps Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) to a Monday-first string, so Monday gives
     * "1" and Sunday gives "7"; every value a Calendar can return is matched.
     */
    public static String toWeekIndex(long timeMillis) {
        Calendar startOfDay = getDayStartCalendar(timeMillis);
        String weekday = "";
        if (startOfDay.get(Calendar.DAY_OF_WEEK) == 7) {
            weekday = "6";
        }
        if (startOfDay.get(Calendar.DAY_OF_WEEK) == 1) {
            weekday = "7";
        }
        if (startOfDay.get(Calendar.DAY_OF_WEEK) == 2) {
            weekday = "1";
        }
        if (startOfDay.get(Calendar.DAY_OF_WEEK) == 3) {
            weekday = "2";
        }
        if (startOfDay.get(Calendar.DAY_OF_WEEK) == 4) {
            weekday = "3";
        }
        if (startOfDay.get(Calendar.DAY_OF_WEEK) == 5) {
            weekday = "4";
        }
        if (startOfDay.get(Calendar.DAY_OF_WEEK) == 6) {
            weekday = "5";
        }
        return weekday;
    }

    /**
     * Builds a calendar in the default zone and locale and moves it to midnight of the same local
     * day.
     */
    private static Calendar getDayStartCalendar(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        clearTimeFields(calendar);
        return calendar;
    }

    private static void clearTimeFields(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
