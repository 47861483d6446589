/*
 * Checks OperationLog's duration text and its trail of user actions. Key events go through
 * onKeyEvent and, once the main looper has run past the merge pause, appear as one merged line in
 * DiagLog. Page entries, taps and openings then build the trail that recentTrail reads.
 */
package com.zenvaria.support.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/** The operation trail (first commit's support/util/LiveContract, now OperationLog). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OperationLogTest {

    @Test
    public void formatDurationShowsMinutesUnderAnHourAndHoursFromAnHour() {
        // A negative input shows as 0:00.
        assertEquals("0:00", OperationLog.formatDuration(-5000));
        // Seconds are truncated: 59 999 ms shows 0:59.
        assertEquals("0:59", OperationLog.formatDuration(59_999));
        assertEquals("1:05", OperationLog.formatDuration(65_000));
        assertEquals("59:59", OperationLog.formatDuration(3_599_000));
        // From 3 600 000 ms an hour field appears, and minutes take two digits.
        assertEquals("1:00:00", OperationLog.formatDuration(3_600_000));
        // 12 h plus 187 s (3 min 7 s) gives 12:03:07.
        assertEquals("12:03:07", OperationLog.formatDuration(TimeUnit.HOURS.toMillis(12) + 187_000));
    }

    @Test
    public void repeatedKeyIsMergedIntoOneLineAfterThePauseAndActionsFormTheTrail() {
        // the app starts the diagnostic log in FairyApplication; the key lines go there
        DiagLog.init(RuntimeEnvironment.getApplication());
        long t = SystemClock.uptimeMillis();
        // three presses of DOWN within the debounce window; each DOWN/UP pair shares its event time
        for (int i = 0; i < 3; i++) {
            OperationLog.onKeyEvent(new KeyEvent(t + i, t + i, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0));
            OperationLog.onKeyEvent(new KeyEvent(t + i, t + i, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0));
        }
        // a key that is not traced
        OperationLog.onKeyEvent(new KeyEvent(t + 5, t + 5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, 0));
        // Moving the looper 1100 ms on passes the pause, after which the three DOWN presses are
        // written as one line.
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        String lines = DiagLog.recentLines(5);
        assertTrue(lines, lines.contains("按键 下 ×3"));

        OperationLog.logEnter("片库页");
        // The repeated entry must appear only once in the trail.
        OperationLog.logEnter("片库页");
        // A blank detail leaves only the tap's label.
        OperationLog.logTapDetail("搜索", "  ");
        OperationLog.logOpenDetail("详情", "长城之巅");
        // With the duplicate entry collapsed, the recent actions are joined by arrows into the
        // expected trail.
        assertEquals("片库页 → 点 搜索 → 打开 详情 → 长城之巅", OperationLog.recentTrail(3));
    }
}
