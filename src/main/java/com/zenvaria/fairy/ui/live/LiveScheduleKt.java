/*
 * Turns programme entries, whose start time is free text, into absolute start times. This is done
 * by two independent parsers. buildTimeline produces a ProgramTimeline, an immutable snapshot
 * whose on-air index withTime recomputes as the clock moves. buildBarTexts parses the list again
 * to produce the "now" and "next" strings for the player bar, and buildBarLine joins those two
 * strings. Both parsers accept either a full date and time or a bare clock time, and both treat
 * list order as chronological, so a clock time earlier than the previous one counts as falling on
 * the next day.
 */
package com.zenvaria.fairy.ui.live;

import android.content.Context;
import android.text.TextUtils;

import com.zenvaria.dal.entity.PreviewEntity;
import com.newsunshine.turbo.R;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses programme start times into timelines and player bar texts. */
public final class LiveScheduleKt {

    /**
     * Finds the first H:MM or HH:MM anywhere in the text, for example "20:30" or "9:05".
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d{1,2}):(\\d{2})");

    /**
     * A four-digit year, one- or two-digit month and day, any non-digit separator, then the time.
     * It is tried before TIME_PATTERN so that dated entries are not read as bare times.
     */
    private static final Pattern DATE_TIME_PATTERN =
            Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})\\D+(\\d{1,2}):(\\d{2})");

    private LiveScheduleKt() {}

    /**
     * A programme timeline: start time, label and day offset per entry, plus the index
     * of the programme on air. Bare clock times carry no date, so a time earlier than
     * the previous one means the schedule rolled past midnight and the entries from
     * there on belong to the next day.
     */
    public static final class ProgramTimeline {

        /** The source entities, in list order. */
        public final List<PreviewEntity> programs;

        /** On-air start per entry: epoch millis, -1 when the time could not be parsed. */
        public final long[] startTimes;

        /** The clock's "HH:MM" per entry, pre-formatted for display ("" when unparsed). */
        public final String[] labels;

        /** Day index per entry relative to today: 0 = today, 1 = tomorrow, ... */
        public final int[] dayOffsets;

        /** Index of the on-air programme, or -1. */
        public final int currentIndex;

        /**
         * The arrays are stored as given, not copied; withTime passes the same arrays to every new
         * instance.
         */
        ProgramTimeline(List<PreviewEntity> programs, long[] startTimes, String[] labels,
                        int[] dayOffsets, int currentIndex) {
            this.programs = programs;
            this.startTimes = startTimes;
            this.labels = labels;
            this.dayOffsets = dayOffsets;
            this.currentIndex = currentIndex;
        }

        public int size() {
            return programs.size();
        }

        public String labelAt(int index) {
            // Returns the trimmed programme name, not the time label held in labels.
            String title = LiveScheduleKt.titleOf(programs.get(index));
            return title != null ? title : "";
        }

        /** Whether any programme starts later than {@code now + aheadMillis}. */
        public boolean hasUpcoming(long now, long aheadMillis) {
            // Unparsed entries hold -1 and never pass the test. With aheadMillis set to 20
            // minutes, the result is true only if some programme starts more than 20 minutes after
            // now.
            for (long t : startTimes) {
                if (t > now + aheadMillis) {
                    return true;
                }
            }
            return false;
        }

        /** The first known start after {@code index}, or -1. */
        public long nextStartAfter(int index) {
            // Skips entries with no known start (<= 0). For startTimes {100, -1, 300}, index 0
            // gives 300 and index 2 gives -1. Passing -1 returns the first known start.
            long start;
            do {
                index++;
                if (index >= startTimes.length) {
                    return -1L;
                }
                start = startTimes[index];
            } while (start <= 0L);
            return start;
        }

        public boolean hasNextStarted(int index, long now) {
            long next = nextStartAfter(index);
            // True when the following programme has already begun, meaning index is no longer the
            // programme on air.
            return next > 0L && next <= now;
        }

        /** Whole minutes since the programme at {@code index} started, never negative. */
        public int elapsedMinutes(int index, long now) {
            if (index >= 0) {
                long start = startTimes[index];
                if (start > 0L) {
                    // Integer division floors the result: 150000 ms since the start gives 2.
                    return (int) Math.max(0L, (now - start) / 60000L);
                }
            }
            return 0;
        }

        /** Progress between this programme's start and the next one's, in 0..1, or -1 when unknown. */
        public float progressAt(int index, long now) {
            // For start 1000, next 5000 and now 2000, the progress is 1000/4000 = 0.25. The last
            // programme has no next start, so it gives -1.
            long next = nextStartAfter(index);
            if (index >= 0) {
                long start = startTimes[index];
                if (start > 0L && next > start) {
                    float progress = (float) (now - start) / (next - start);
                    if (progress < 0f) {
                        progress = 0f;
                    } else if (progress > 1f) {
                        progress = 1f;
                    }
                    return progress;
                }
            }
            return -1f;
        }

        /**
         * On-air state at {@code now}. Returns this instance untouched when the
         * current row hasn't moved.
         */
        public ProgramTimeline withTime(long now) {
            // Keeps the highest index that has started, which matches the latest start only while
            // the list is chronological.
            int current = -1;
            for (int i = 0; i < startTimes.length; i++) {
                if (startTimes[i] > 0L && startTimes[i] <= now) {
                    current = i;
                }
            }
            // The last entry counts as finished three hours after its start.
            if (current >= 0 && current == startTimes.length - 1
                    && now - startTimes[current] > 10800000L) {
                current = -1;
            }
            // Returning the same instance when nothing moved lets callers detect a change by
            // comparing references, which is what refreshEntry does.
            return current == currentIndex ? this
                    : new ProgramTimeline(programs, startTimes, labels, dayOffsets, current);
        }
    }

    /**
     * Builds the timeline, or null when the list is null or empty.
     */
    public static ProgramTimeline buildTimeline(List<PreviewEntity> schedule) {
        if (schedule == null || schedule.isEmpty()) {
            return null;
        }
        int size = schedule.size();
        long[] startTimes = new long[size];
        String[] labels = new String[size];
        int[] dayOffsets = new int[size];

        // Today's local midnight is the base that bare clock times are added to.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long midnightMillis = midnight.getTimeInMillis();

        // Despite its name, this holds the previous bare time as minutes of the day. Entries with
        // an explicit date change neither it nor day.
        long lastAbsolute = -1L;
        int day = 0;
        for (int i = 0; i < size; i++) {
            // Entries without a parseable time keep start -1, an empty label and day offset 0.
            startTimes[i] = -1L;
            labels[i] = "";
            PreviewEntity program = schedule.get(i);
            String text = program == null ? null : program.getLiveTime();
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            Matcher dateTime = DATE_TIME_PATTERN.matcher(text);
            if (dateTime.find()) {
                Calendar c = Calendar.getInstance();
                // Calendar months are zero-based, hence the minus one. Seconds and milliseconds
                // are zeroed so that starts are whole minutes.
                c.set(Integer.parseInt(dateTime.group(1)), Integer.parseInt(dateTime.group(2)) - 1,
                        Integer.parseInt(dateTime.group(3)), Integer.parseInt(dateTime.group(4)),
                        Integer.parseInt(dateTime.group(5)), 0);
                c.set(Calendar.MILLISECOND, 0);
                startTimes[i] = c.getTimeInMillis();
                int hour = Integer.parseInt(dateTime.group(4));
                // The minutes group is already two digits; only the hour is padded, so "9:05"
                // becomes "09:05".
                labels[i] = twoDigits(hour) + ":" + dateTime.group(5);
                // Whole days between today's midnight and the explicit date.
                dayOffsets[i] = (int) Math.floor(
                        (startTimes[i] - midnightMillis) / (double) 86_400_000L);
                // Skipping the bare-time branch also keeps dated entries from moving the day
                // counter. For the offset above, a start 30 hours after midnight gives floor(1.25)
                // = 1, and a start one hour before midnight gives -1.
                continue;
            }
            Matcher time = TIME_PATTERN.matcher(text);
            if (time.find()) {
                int hour = Integer.parseInt(time.group(1));
                // Example: 23:30 gives 1410 and a following 00:15 gives 15. Since 15 < 1410, day
                // becomes 1.
                int dayMinutes = hour * 60 + Integer.parseInt(time.group(2));
                // A clock time earlier than the previous one belongs to the next day.
                if (lastAbsolute >= 0L && dayMinutes < lastAbsolute) {
                    day++;
                }
                lastAbsolute = dayMinutes;
                // Continuing the example, 00:15 on day 1 is midnight + 86,400,000 + 900,000 ms.
                startTimes[i] = midnightMillis + day * 86_400_000L + dayMinutes * 60_000L;
                labels[i] = twoDigits(hour) + ":" + time.group(2);
                dayOffsets[i] = day;
            }
        }

        // The index chosen here is fixed at build time; later calls to withTime move it as time
        // passes.
        long now = System.currentTimeMillis();
        // The on-air pick: the last entry that has already started.
        int current = -1;
        for (int i = 0; i < size; i++) {
            if (startTimes[i] > 0L && startTimes[i] <= now) {
                current = i;
            }
        }
        // The last entry counts as finished three hours after its start.
        if (current == size - 1 && now - startTimes[current] > 10800000L) {
            current = -1;
        }
        return new ProgramTimeline(schedule, startTimes, labels, dayOffsets, current);
    }

    private static String titleOf(PreviewEntity program) {
        // Returns null when the entry or its name is missing; otherwise the name with surrounding
        // whitespace trimmed.
        String title = program == null ? null : program.getProgramName();
        return title != null ? title.trim() : null;
    }

    /** Both bar texts joined on one line, or null when there are none. */
    public static String buildBarLine(Context context, List<PreviewEntity> schedule) {
        String[] texts = buildBarTexts(context, schedule);
        if (texts == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (texts[0] != null) {
            builder.append(texts[0]);
        }
        if (texts[1] != null) {
            if (builder.length() > 0) {
                // Eight spaces separate the two texts when both are present.
                builder.append("        ");
            }
            builder.append(texts[1]);
        }
        // Returns null if the joined text is empty.
        return builder.length() != 0 ? builder.toString() : null;
    }

    /**
     * The player bar's two texts: [0] the programme on air with its time range, [1] the
     * next titled programme that has not started yet; either may be null. Returns null
     * when both are missing or there is no schedule.
     */
    public static String[] buildBarTexts(Context context, List<PreviewEntity> schedule) {
        if (schedule == null || schedule.isEmpty()) {
            return null;
        }
        // Parses the schedule again in the same way as buildTimeline, but keeps only start times
        // and labels.
        int size = schedule.size();
        long[] startTimes = new long[size];
        String[] labels = new String[size];
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Minutes of the day of the previous bare time, or -1 before the first one; used to detect
        // the rollover to the next day.
        int lastDayMinutes = -1;
        int day = 0;
        for (int i = 0; i < size; i++) {
            startTimes[i] = -1L;
            PreviewEntity program = schedule.get(i);
            String text = program == null ? null : program.getLiveTime();
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            Matcher dateTime = DATE_TIME_PATTERN.matcher(text);
            if (dateTime.find()) {
                Calendar c = Calendar.getInstance();
                c.set(Integer.parseInt(dateTime.group(1)), Integer.parseInt(dateTime.group(2)) - 1,
                        Integer.parseInt(dateTime.group(3)), Integer.parseInt(dateTime.group(4)),
                        Integer.parseInt(dateTime.group(5)), 0);
                c.set(Calendar.MILLISECOND, 0);
                startTimes[i] = c.getTimeInMillis();
                labels[i] = twoDigits(Integer.parseInt(dateTime.group(4))) + ":" + dateTime.group(5);
                continue;
            }
            Matcher timeOnly = TIME_PATTERN.matcher(text);
            if (timeOnly.find()) {
                int hour = Integer.parseInt(timeOnly.group(1));
                int dayMinutes = hour * 60 + Integer.parseInt(timeOnly.group(2));
                if (lastDayMinutes >= 0 && dayMinutes < lastDayMinutes) {
                    day++;
                }
                lastDayMinutes = dayMinutes;
                startTimes[i] = midnight.getTimeInMillis() + day * 86_400_000L + dayMinutes * 60_000L;
                labels[i] = twoDigits(hour) + ":" + timeOnly.group(2);
            }
        }
        long now = System.currentTimeMillis();
        int current = -1;
        for (int i = 0; i < size; i++) {
            // Picks the last entry whose start has passed, or -1 when none has started.
            if (startTimes[i] >= 0L && startTimes[i] <= now) {
                current = i;
            }
        }
        // The last entry counts as finished three hours after its start.
        if (current == size - 1 && now - startTimes[current] > 10800000L) {
            current = -1;
        }
        // The next programme after the current one that has not started and has a title.
        int next = current + 1;
        // Starts after current, or at 0 when nothing is on air. For example, with current 2, an
        // untitled entry 3 and a titled future entry 4, next becomes 4. Running off the end gives
        // -1.
        while (true) {
            if (next >= size) {
                next = -1;
                break;
            }
            if (startTimes[next] > now && !TextUtils.isEmpty(titleOf(schedule.get(next)))) {
                break;
            }
            next++;
        }
        String nowText;
        if (current >= 0 && !TextUtils.isEmpty(titleOf(schedule.get(current)))) {
            // Joins the two labels with an en dash, for example "20:00–21:00". With no next
            // programme only the start label is shown.
            String range = next >= 0 ? labels[current] + "\u2013" + labels[next] : labels[current];
            nowText = context.getString(R.string.live_bar_now, titleOf(schedule.get(current)), range);
        } else {
            nowText = null;
        }
        String nextText;
        if (next >= 0) {
            // Formats the next programme's title with its start label.
            nextText = context.getString(R.string.live_bar_next, titleOf(schedule.get(next)), labels[next]);
        } else {
            nextText = null;
        }
        // Either slot may be null; the array is returned only if at least one text exists.
        return nowText == null && nextText == null ? null : new String[]{nowText, nextText};
    }

    private static String twoDigits(int value) {
        // Pads single digits, so 7 becomes "07".
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
