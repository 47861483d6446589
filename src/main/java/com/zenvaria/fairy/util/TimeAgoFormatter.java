/*
 * Turns a past epoch-millisecond timestamp into a coarse Chinese relative label by comparing it
 * with the current clock. The thresholds step through minutes, hours, 昨天, days, months and years.
 * Each count comes from a chain of integer divisions: seconds, minutes, hours, days, 30-day months
 * and 12-month years.
 */
package com.zenvaria.fairy.util;

public final class TimeAgoFormatter {

    private static final long ONE_MINUTE_MS = 60000;
    private static final long ONE_HOUR_MS = 3600000;
    private static final long ONE_DAY_MS = 86400000;
    private static final long ONE_WEEK_MS = 604800000;

    private static final String SUFFIX_SECONDS_AGO = "秒前";
    private static final String SUFFIX_MINUTES_AGO = "分钟前";
    private static final String SUFFIX_HOURS_AGO   = "小时前";
    private static final String SUFFIX_DAYS_AGO    = "天前";
    private static final String SUFFIX_MONTHS_AGO  = "月前";
    private static final String SUFFIX_YEARS_AGO   = "年前";

    /**
     * Anything under a minute, including a future timestamp with a negative delta, shows 1分钟前.
     * Counts are clamped to at least 1 because truncation can give 0: 50 minutes falls in the hour
     * branch, toHours returns 0, and the label is 1小时前.
     */
    public static String formatTimeAgo(long time) {
        long current = System.currentTimeMillis();
        long deltaTime = current - time;

        if (deltaTime < ONE_MINUTE_MS) {
            long seconds = 1;

            return seconds + "分钟前";
        } else if (deltaTime < 45 * ONE_MINUTE_MS) {
            long minutes = toMinutes(deltaTime);
            minutes = minutes > 0 ? minutes : 1;

            return minutes + "分钟前";
        } else if (deltaTime < ONE_DAY_MS) {
            long hours = toHours(deltaTime);
            hours = hours > 0 ? hours : 1;

            return hours + "小时前";
        } else if (deltaTime < 2 * ONE_DAY_MS) {
            return "昨天";
        } else if (deltaTime < 30 * ONE_DAY_MS) {
            long days = toDays(deltaTime);
            days = days > 0 ? days : 1;

            return days + "天前";
        } else if (deltaTime < 336 * ONE_DAY_MS) {
            long months = toMonths(deltaTime);
            months = months > 0 ? months : 1;

            return months + "月前";
        } else {
            long years = toYears(deltaTime);
            years = years > 0 ? years : 1;

            return years + "年前";
        }
    }

    /**
     * Reads the same clock that formatTimeAgo compares against.
     */
    public static long now(){
        return System.currentTimeMillis();
    }

    private static long toSeconds(long date) {
        return date / 1000L;
    }

    private static long toMinutes(long date) {
        return toSeconds(date) / 60L;
    }

    private static long toHours(long date) {
        return toMinutes(date) / 60L;
    }

    private static long toDays(long date) {
        return toHours(date) / 24L;
    }

    /**
     * Months are fixed 30-day spans, so a year here is 360 days.
     */
    private static long toMonths(long date) {
        return toDays(date) / 30L;
    }

    private static long toYears(long date) {
        return toMonths(date) / 12L;
    }
}
