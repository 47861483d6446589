/*
 * Drives the sports topic screens end to end under Robolectric. Each test launches an Activity
 * through AppHost and waits in real time until the player plays an expected URL suffix. It then
 * sends remote keys and checks the visible texts, the player state and the backend's request log.
 * Before each test, setUp seeds a licence, marks the home style as asked and clears
 * TopicRepository's static cache fields by reflection, so every test fetches topics anew. The
 * helpers find views by exact visible text, climb to the clickable row or RecyclerView item, and
 * find the IptvPlayerController by walking the decor view tree.
 */
package com.zenvaria.fairy.ui.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.newsunshine.turbo.R;
import com.zenvaria.fairy.ui.iptv.IptvPlayActivity;
import com.zenvaria.fairy.ui.iptv.IptvPlayerController;
import com.zenvaria.fairy.ui.live.LiveActivity;
import com.zenvaria.fairy.ui.live.video.ZuiVideoView;
import com.zenvaria.fairy.ui.main.HomeStyleHelper;
import com.zenvaria.fairy.ui.main.MainActivity;
import com.zenvaria.testing.AppHost;
import com.zenvaria.testing.BackendApplication;
import com.zenvaria.testing.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.player.PlayerState;

/** The stand-in's sports topic, from the home screen's sports row and live TV's channel panel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class TopicTest {

    /**
     * The Robolectric application, used to build intents, read string resources and switch the
     * preview setting.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both calls run before any launch, so every screen starts from the seeded licence and an
        // already-asked home style.
        TestBackend.seedPassedLicence();
        HomeStyleHelper.markStyleAsked(app);
        // The topic cache is process-wide and holds the previous test's stand-in URLs: start from a download.
        ReflectionHelpers.setStaticField(TopicRepository.class, "cachedTopics", null);
        // Reset together with cachedTopics so that neither a fetch time nor an in-progress flag
        // carries over from the earlier test.
        ReflectionHelpers.setStaticField(TopicRepository.class, "lastFetchMs", 0L);
        ReflectionHelpers.setStaticField(TopicRepository.class, "loading", false);
    }

    /** The home screen, then a click on the sports row's tile of that event. */
    private AppHost openFromHome(String tile) {
        // The tile's text shows only after the sports row has loaded, hence the 20 s wait for it.
        AppHost host = AppHost.launch(new Intent(app, MainActivity.class));
        assertTrue(host.describe(), host.runUntil(() -> findText(decor(host.foreground()), tile) != null, 20000));
        // findText matches the exact visible text, and card climbs to the RecyclerView item, which
        // is the view clicked.
        card(findText(decor(host.foreground()), tile)).performClick();
        // The click must bring TopicPlayActivity to the front within 5 s; describe() prints the
        // screen state in the failure message.
        assertTrue(host.describe(), host.runUntil(() -> host.foreground() instanceof TopicPlayActivity, 5000));
        return host;
    }

    /** MENU lists live events, replays and one group per league, with the focused event's details. */
    @Test
    public void eventListGroupsLiveReplaysAndLeaguesWithDetails() {
        AppHost host = openFromHome("Tigers VS Eagles");
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "match=9002&line=1"), 20000));
        // MENU opens the event list over the player, and 300 ms lets it lay out before its texts
        // are read.
        host.key(KeyEvent.KEYCODE_MENU);
        host.runFor(300);
        List<String> texts = host.visibleTexts();
        // containsAll ignores order and extra texts: the group labels, both leagues, both live
        // events and the line label for 1 must all be present.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(app.getString(R.string.topic_row_live),
                app.getString(R.string.topic_row_rec), "Premier League", "Basketball Cup",
                "Tigers VS Eagles", "Reds VS Blues", app.getString(R.string.topic_line_n, 1))));

        // Switching to the replay group shows that event's score and part names as its details.
        clickText(host, app.getString(R.string.topic_row_rec));
        host.runFor(300);
        texts = host.visibleTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Reds VS Lions", "2 : 1", "Full match", "Highlights")));
        // Choosing a replay of the details plays it.
        clickText(host, "Highlights");
        // Highlights is part 2 of replay 9101, as the URL suffix shows.
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "rec=9101&part=2"), 20000));
    }

    /** A live event's lines are tried in order until one plays; left/right switch the line. */
    @Test
    public void liveEventTriesItsLinesInOrderAndSwitches() {
        AppHost host = openFromHome("Reds VS Blues");
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "match=9001&line=2"), 30000));
        assertTrue(asked("missing.mp4 {match=9001, line=1}"));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().toString().contains(app.getString(R.string.topic_line, 2, 2)));

        int before = TestBackend.get().requestLog().size();
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(host.runUntil(() -> TestBackend.get().requestLog().subList(before, TestBackend.get().requestLog().size())
                .contains("GET /media/missing.mp4 {match=9001, line=1}"), 10000));
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "match=9001&line=2"), 30000));
    }

    /** A replay resumes where it was left, left/right seek, OK pauses and plays on. */
    @Test
    public void replayResumesSeeksAndPauses() {
        AppHost host = openFromHome("Reds VS Lions");
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "rec=9101&part=1"), 20000));
        // 3 s of real-time play; the check allows 2000 ms of it, leaving slack for preparation.
        host.runFor(3000);
        long left = player(host).getCurrentPosition();
        assertTrue(String.valueOf(left), left >= 2000);

        // Another screen covers it and goes away again: playback goes on from the same point, as soon as it is prepared.
        host.foreground().startActivity(new Intent(app, IptvPlayActivity.class));
        // finish only marks IptvPlayActivity as finishing; the sync inside runUntil then pops it
        // and restarts and resumes the topic screen.
        host.runFor(300);
        host.foreground().finish();
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "rec=9101&part=1"), 20000));
        // The position must not fall behind the point recorded before the screen was covered.
        assertTrue(String.valueOf(player(host).getCurrentPosition()), player(host).getCurrentPosition() >= left);

        long at = player(host).getCurrentPosition();
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.runFor(300);
        // The bound is capped at the duration minus 3000, so a seek near the end still passes; at
        // 5000 ms of 6000 the bound is min(8000, 3000) = 3000.
        assertTrue(player(host).getCurrentPosition() >= Math.min(at + 3000, player(host).getDuration() - 3000));

        // OK (DPAD_CENTER) pauses playback.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.runFor(300);
        assertEquals(PlayerState.PLAYER_STATE_PAUSED, player(host).getPlayerState());
        // The paused label embeds the title passed under TITLE_KEY, so the expected text is built
        // from the intent.
        String title = ((TopicPlayActivity) host.foreground()).getIntent().getStringExtra(TopicPlayActivity.TITLE_KEY);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains(app.getString(R.string.topic_paused, title)));
        // A second OK resumes play within 5 s.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.runUntil(() -> playing(host, "rec=9101&part=1"), 5000));

        // Paused, covered and back: it plays again unmarked, and OK pauses it again.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.runFor(300);
        host.foreground().startActivity(new Intent(app, IptvPlayActivity.class));
        host.runFor(300);
        host.foreground().finish();
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "rec=9101&part=1"), 20000));
        // After the return the paused label must be gone, even though playback was paused when the
        // screen was covered.
        assertFalse(host.visibleTexts().toString(), host.visibleTexts().contains(app.getString(R.string.topic_paused, title)));
        // A single OK after the return must pause, showing that the paused mark was cleared and
        // not toggled.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.runFor(300);
        assertEquals(PlayerState.PLAYER_STATE_PAUSED, player(host).getPlayerState());
    }

    /** With its setting on, focusing a live event on the home screen plays it muted in the preview window. */
    @Test
    public void homePreviewPlaysTheFocusedEventMuted() {
        // The preview is switched on before launch so the home screen has it from the start.
        TopicPreviewController.setEnabled(app, true);
        AppHost host = AppHost.launch(new Intent(app, MainActivity.class));
        assertTrue(host.describe(), host.runUntil(() -> findText(decor(host.foreground()), "Tigers VS Eagles") != null, 20000));
        // Focus alone, with no click, must start the preview, muted and with its badge shown.
        card(findText(decor(host.foreground()), "Tigers VS Eagles")).requestFocus();
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "match=9002&line=1"), 20000));
        assertTrue(player(host).isMuted());
        assertTrue(host.visibleTexts().contains(app.getString(R.string.topic_preview_badge)));

        // Moving focus to the replay tile must remove the preview badge.
        card(findText(decor(host.foreground()), "Reds VS Lions")).requestFocus();
        host.runFor(300);
        assertFalse(host.visibleTexts().contains(app.getString(R.string.topic_preview_badge)));
    }

    /** Live TV's channel panel has a sports column listing the events; choosing one plays its line. */
    @Test
    public void sportsColumnInLiveTvListsAndPlaysEvents() {
        AppHost host = AppHost.launch(new Intent(app, LiveActivity.class));
        // LiveActivity's ZuiVideoView (id vv) must be playing before any key is sent to it.
        assertTrue(host.describe(), host.runUntil(() -> video(host) != null && video(host).getPlayerState() == PlayerState.PLAYER_STATE_PLAYING_CLEAR, 20000));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // After OK the wait ends once the text "● 2" appears in the channel panel.
        assertTrue(host.describe(), host.runUntil(() -> host.visibleTexts().contains("● 2"), 5000));
        clickText(host, app.getString(R.string.live_sports_group));
        // The sports column spells the events with a lower-case "vs".
        assertTrue(host.describe(), host.runUntil(() -> host.visibleTexts().containsAll(
                Arrays.asList("Reds vs Blues", "Tigers vs Eagles", "Lions vs Wolves")), 5000));
        clickText(host, "Tigers vs Eagles");
        assertTrue(host.describe(), host.runUntil(() -> video(host).getVideoUrl().endsWith("match=9002&line=1")
                && video(host).getPlayerState() == PlayerState.PLAYER_STATE_PLAYING_CLEAR, 20000));
    }

    // ------------------------------------------------------------------ helpers

    private boolean asked(String request) {
        // Matches by suffix: a log entry counts when it ends with the given file and parameters.
        for (String r : TestBackend.get().requestLog()) if (r.endsWith(request)) return true;
        return false;
    }

    private static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static ZuiVideoView video(AppHost host) {
        // Returns null when no Activity is in front, so polling conditions can call it without
        // throwing.
        return host.foreground() == null ? null : (ZuiVideoView) host.foreground().findViewById(R.id.vv);
    }

    private static IptvPlayerController player(AppHost host) {
        // Collects every IptvPlayerController in the foreground window and returns the first in
        // depth-first order, or null while none exists.
        List<IptvPlayerController> p = new ArrayList<>();
        find(decor(host.foreground()), IptvPlayerController.class, p);
        return p.isEmpty() ? null : p.get(0);
    }

    private static boolean playing(AppHost host, String urlPart) {
        IptvPlayerController p = player(host);
        // A missing player, a missing URL or another URL all count as not playing, so a polling
        // condition stays false while the player is being built.
        if (p == null || p.getVideoUrl() == null || !p.getVideoUrl().endsWith(urlPart)) return false;
        PlayerState s = p.getPlayerState();
        // Either playing state counts.
        return s == PlayerState.PLAYER_STATE_PLAYING_CLEAR || s == PlayerState.PLAYER_STATE_PLAYING_SHOW;
    }

    /** Clicks the row holding the text in the top window (dialog or Activity). */
    private static void clickText(AppHost host, String text) {
        // AppHost.dialogs() lists bottom first, so its last entry is the top window.
        View root = host.dialogs().isEmpty() ? decor(host.foreground())
                : host.dialogs().get(host.dialogs().size() - 1).getWindow().getDecorView();
        View v = findText(root, text);
        // Fails with the searched text as the message when no visible view holds it.
        assertNotNull(text, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // Clicks the nearest clickable ancestor, or the topmost view reached if none is clickable.
        v.performClick();
    }

    /** The row item (RecyclerView child) that holds the view. */
    private static View card(View v) {
        // Precondition: v lies under a RecyclerView; the result is that list's direct child
        // holding v.
        assertNotNull(v);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static View findText(View v, String text) {
        // Exact match among visible views only, so a hidden view with the same text is skipped.
        return AppHost.findText(v, text, true, true);
    }

    private static <T> void find(View v, Class<T> type, List<T> out) {
        // Pre-order: a matching parent is added before any matching child.
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
    }
}
