package com.zenvaria.fairy.ui.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.live.LiveActivity;
import com.zenvaria.fairy.ui.live.RecentChannels;
import com.zenvaria.fairy.ui.live.video.ShortVideoView;
import com.zenvaria.fairy.ui.player.widget.PlayerControlOverlay;
import com.zenvaria.testing.AppHost;
import com.zenvaria.testing.BackendApplication;
import com.zenvaria.testing.TestBackend;
import com.newsunshine.turbo.R;

import app.player.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Catch-up TV. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class BackActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void seed() throws Exception {
        // The licence goes in before the channel tree, and both must be in place before any test
        // launches the activity.
        TestBackend.seedPassedLicence();
        // What live TV leaves behind: the channel tree it loaded (catch-up reads numbers and logos from it).
        SpUtils.getInstance().putString("ChannelLiveTreeResponse",
                TestBackend.post("/live/channelLiveTree"));
    }


    private static boolean logged(String path) {
        for (String line : TestBackend.get().requestLog()) if (line.contains(path)) return true;
        return false;
    }

    /**
     * Searches v's subtree for the text through AppHost's shared search, so these tests match text
     * the same way other screens' tests do.
     */
    private static View findText(View v, String text) {
        return AppHost.findText(v, text, false, true);
    }

    /**
     * Climbs from the matched text view to the direct child of the row, which is the item view the
     * adapter bound, so performClick reaches the item's own click handling; returns null when no
     * text matches.
     */
    private static View card(RecyclerView row, String text) {
        View v = findText(row, text);
        while (v != null && v.getParent() != row) v = (View) v.getParent();
        return v;
    }

    /**
     * Either playing state counts, whether or not the player's controls are showing.
     */
    private static boolean playing(BackActivity back) {
        PlayerState s = ((ShortVideoView) back.findViewById(R.id.vv)).getPlayerState();
        return s == PlayerState.PLAYER_STATE_PLAYING_CLEAR || s == PlayerState.PLAYER_STATE_PLAYING_SHOW;
    }

    /**
     * The URL the player was given; tests check it against the replay id or the programme's url.
     */
    private static String videoUrl(BackActivity back) {
        return ((ShortVideoView) back.findViewById(R.id.vv)).getVideoUrl();
    }

    @Test
    public void listsChannelsDaysAndEachDaysProgrammes() {
        AppHost host = AppHost.launch(new Intent(app, BackActivity.class));
        BackActivity back = (BackActivity) host.foreground();
        RecyclerView channels = back.findViewById(R.id.back2_channels);
        RecyclerView days = back.findViewById(R.id.back2_days);
        RecyclerView programs = back.findViewById(R.id.back2_programs);
        // The programme list filling up is the sign that the first load has finished; the test
        // waits up to 15 s.
        assertTrue(host.runUntil(() -> programs.getAdapter().getItemCount() > 0, 15000));
        // The idle icon does not show through the panel.
        assertFalse(back.findViewById(R.id.back2_idle_icon).isShown());

        // The stand-in's six catch-up channels (the password column's is not among them).
        assertEquals(6, channels.getAdapter().getItemCount());
        // The City News card carries the channel number 01.
        assertNotNull(findText(card(channels, "城市新闻"), "01"));
        // Seven day tabs, with the two most recent labelled Today and Yesterday.
        assertEquals(7, days.getAdapter().getItemCount());
        assertNotNull(card(days, "Today"));
        assertNotNull(card(days, "Yesterday"));
        // City News has 30-minute programmes: today's list holds the one on air and those not aired yet.
        assertEquals(48, programs.getAdapter().getItemCount());
        assertNotNull(card(programs, "LIVE"));

        card(days, "Yesterday").performClick();
        host.runFor(500);
        // A whole past day of 30-minute programmes is 24 × 2 = 48 rows, the first starting at
        // 00:00, none marked LIVE or Not aired.
        assertEquals(48, programs.getAdapter().getItemCount());
        assertNotNull(findText(programs.findViewHolderForAdapterPosition(0).itemView, "00:00"));
        assertNull(card(programs, "LIVE"));
        assertNull(card(programs, "Not aired"));
    }

    @Test
    public void aPastProgrammePlaysAndTheOneOnAirGoesToLive() {
        AppHost host = AppHost.launch(new Intent(app, BackActivity.class));
        BackActivity back = (BackActivity) host.foreground();
        RecyclerView days = back.findViewById(R.id.back2_days);
        RecyclerView programs = back.findViewById(R.id.back2_programs);
        PlayerControlOverlay bar = back.findViewById(R.id.player_overlay);
        assertTrue(host.runUntil(() -> programs.getAdapter().getItemCount() > 0, 15000));

        card(days, "Yesterday").performClick();
        host.runFor(500);
        View first = programs.findViewHolderForAdapterPosition(0).itemView;
        // The title is the item's second child; it is kept to compare with the control bar's title
        // after playback starts.
        String name = ((TextView) ((ViewGroup) first).getChildAt(1)).getText().toString();
        first.performClick();
        // Playback must start within 15 s, after a heartbeat request, with a URL carrying
        // replay=101; 101 is also the channel that ends up first in recent channels below.
        assertTrue(host.runUntil(() -> playing(back), 15000));
        assertTrue(logged("/live/heart"));
        assertTrue(videoUrl(back).contains("replay=101"));
        assertEquals(View.GONE, back.findViewById(R.id.back2_panel).getVisibility());
        // OK shows the control bar with the programme's name.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(bar.isShowing());
        assertEquals(name, ((TextView) back.findViewById(R.id.player_bar_title)).getText().toString());

        // BACK closes the bar, MENU brings back the list; today's programme on air opens live TV on City News.
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, back.findViewById(R.id.back2_panel).getVisibility());
        host.runFor(500);
        card(days, "Today").performClick();
        assertTrue(host.runUntil(() -> card(programs, "LIVE") != null, 5000));
        card(programs, "LIVE").performClick();
        // Clicking the programme on air starts LiveActivity and finishes this screen, and records
        // channel 101 as the most recent channel.
        Intent live = shadowOf(app).getNextStartedActivity();
        assertNotNull(live);
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertTrue(back.isFinishing());
        assertEquals(Integer.valueOf(101), RecentChannels.getRecentChannels().get(0));
    }

    @Test
    public void startedWithColumnAndProgrammeItPlaysThatProgrammeDirectly() throws Exception {
        // Takes the first programme in column 102 that has a non-empty url; if none has one, first
        // stays null and the assert fails.
        JsonObject first = null;
        for (JsonElement e : JsonParser.parseString(TestBackend.post("/review/demandList?videoColumnId=102")).getAsJsonObject().getAsJsonArray("data")) {
            if (!e.getAsJsonObject().get("url").getAsString().isEmpty()) { first = e.getAsJsonObject(); break; }
        }
        assertNotNull(first);
        // With both extras the screen skips the list and plays that programme directly.
        AppHost host = AppHost.launch(new Intent(app, BackActivity.class)
                .putExtra(BackActivity.EXTRA_COLUMN_ID, 102)
                .putExtra(BackActivity.EXTRA_PROGRAM_ID, first.get("id").getAsInt()));
        BackActivity back = (BackActivity) host.foreground();
        assertTrue(host.runUntil(() -> playing(back), 15000));
        assertEquals(first.get("url").getAsString(), videoUrl(back));
        assertEquals(View.GONE, back.findViewById(R.id.back2_panel).getVisibility());
        // Neither while playing nor at the end does the loading spinner cover the picture.
        ShortVideoView video = back.findViewById(R.id.vv);
        assertEquals(View.GONE, back.findViewById(R.id.lv).getVisibility());
        assertTrue(host.runUntil(() -> video.getPlayerState() == PlayerState.PLAYER_STATE_COMPLETED, 20000));
        assertEquals(View.GONE, back.findViewById(R.id.lv).getVisibility());
    }

    @Test
    public void aReplayWhoseFileIsMissingOffersRetryOrExit() throws Exception {
        // Racing's replays point at a missing file: the heartbeat accepts the URL, and the player fails it.
        JsonObject first = JsonParser.parseString(TestBackend.post("/review/demandList?videoColumnId=203"))
                .getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
        AppHost host = AppHost.launch(new Intent(app, BackActivity.class)
                .putExtra(BackActivity.EXTRA_COLUMN_ID, 203)
                .putExtra(BackActivity.EXTRA_PROGRAM_ID, first.get("id").getAsInt()));
        BackActivity back = (BackActivity) host.foreground();
        // The failure comes in two stages: first a reopening message, then the play-failure
        // dialog, each within 10 s; the activity is still open after both.
        assertTrue(host.runUntil(() -> host.describe().contains(app.getString(R.string.play_fail_reopening)), 10000));
        assertTrue(host.describe(), host.runUntil(() -> host.shows(app.getString(R.string.play_fail_title)), 10000));
        assertTrue(!back.isFinishing());
    }

    @Test
    public void reopeningTheListFocusesTheProgrammePlaying() {
        AppHost host = AppHost.launch(new Intent(app, BackActivity.class));
        BackActivity back = (BackActivity) host.foreground();
        RecyclerView days = back.findViewById(R.id.back2_days);
        RecyclerView programs = back.findViewById(R.id.back2_programs);
        assertTrue(host.runUntil(() -> programs.getAdapter().getItemCount() > 0, 15000));
        card(days, "Yesterday").performClick();
        host.runFor(500);
        // Plays the second programme of yesterday, so the focus check afterwards can tell that row
        // from the first one.
        programs.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(host.runUntil(() -> playing(back), 15000));

        // MENU rebinds the programme row and focuses the programme playing (it was lost to the screen's root).
        host.key(KeyEvent.KEYCODE_MENU);
        host.runFor(500);
        // The focused view must be a row of the programme list, at adapter position 1, and show
        // the Playing mark.
        View focused = back.getWindow().getCurrentFocus();
        assertEquals(programs, focused.getParent());
        assertEquals(1, programs.getChildAdapterPosition(focused));
        assertNotNull(findText(focused, "Playing"));
    }
}
