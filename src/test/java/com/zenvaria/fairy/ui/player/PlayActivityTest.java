package com.zenvaria.fairy.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.newsunshine.turbo.R;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.p2p.P2pHostService;
import com.zenvaria.fairy.ui.dialog.ReplayDialog;
import com.zenvaria.fairy.ui.history.ConfirmDialog;
import com.zenvaria.fairy.ui.history.HistoryActivity;
import com.zenvaria.fairy.ui.player.subtitle.SubtitlePrefs;
import com.zenvaria.fairy.ui.player.subtitle.SubtitleView;
import com.zenvaria.fairy.ui.player.widget.PlayerControlOverlay;
import com.zenvaria.fairy.ui.widget.NoticeBanner;
import com.zenvaria.testing.AppHost;
import com.zenvaria.testing.BackendApplication;
import com.zenvaria.testing.TestBackend;
import com.zenvaria.xplayer.PlayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.player.PlayerState;
import app.player.PlayerType;
import app.player.ScaleMode;

/** Playback of films and episodes on PlayActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class PlayActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void seedPassedLicence() {
        TestBackend.seedPassedLicence();
    }

    @After
    public void backToTvMode() {
        FairyApplication.setIsPhone(false);
    }

    /** The episodes of a film as the stand-in lists them (what the detail page hands to the player). */
    private static JsonArray sources(int film) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.get().baseUrl() + "/video/getSourceListById").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("demandId=" + film).getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        JsonObject envelope = JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
        return envelope.getAsJsonArray("data");
    }

    /** The intent the detail page builds for an episode. */
    private Intent playIntent(int film, String title, int epIndex, long lastTimeMs) throws Exception {
        return new Intent(app, PlayActivity.class)
                .putExtra("source", sources(film).toString())
                .putExtra("epIndex", epIndex)
                .putExtra("lasttime", lastTimeMs)
                .putExtra("title", title);
    }

    private static boolean playing(PlayActivity activity) {
        PlayerState s = activity.videoView.getPlayerState();
        return s == PlayerState.PLAYER_STATE_PLAYING_CLEAR || s == PlayerState.PLAYER_STATE_PLAYING_SHOW;
    }

    @Test
    public void playsTheChosenEpisodeAndThenTheNext() throws Exception {
        JsonArray episodes = sources(3002);
        AppHost host = AppHost.launch(playIntent(3002, "Magic Forest", 0, 0));
        PlayActivity activity = (PlayActivity) host.foreground();

        assertTrue(host.runUntil(() -> playing(activity), 15000));
        // The loading card no longer covers the film.
        assertEquals(View.GONE, activity.findViewById(R.id.lv).getVisibility());
        assertEquals(episodes.get(0).getAsJsonObject().get("sourceUrl").getAsString(), activity.videoView.getVideoUrl());

        assertTrue(host.runUntil(() -> activity.epIndex == 1 && playing(activity), 30000));
        assertEquals(episodes.get(1).getAsJsonObject().get("sourceUrl").getAsString(), activity.videoView.getVideoUrl());
    }

    private static String url(JsonArray episodes, int index) {
        return episodes.get(index).getAsJsonObject().get("sourceUrl").getAsString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theControlBarPausesSeeksChangesEpisodeDecoderAndPicture() throws Exception {
        JsonArray episodes = sources(2001);
        // Episode 2 names its subtitle track at length.
        episodes.get(1).getAsJsonObject().addProperty("subtitles", "English for the deaf and hard of hearing-" + TestBackend.get().baseUrl() + "/subtitles/en.srt");
        AppHost host = AppHost.launch(playIntent(2001, "Detective Files", 0, 0).putExtra("source", episodes.toString()));
        PlayActivity activity = (PlayActivity) host.foreground();
        PlayerControlOverlay bar = activity.findViewById(R.id.player_overlay);
        TextView playText = activity.findViewById(R.id.player_bar_play_tv);
        assertTrue(host.runUntil(() -> playing(activity), 15000));

        // OK shows the bar on its play button; OK pauses, OK again resumes.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(bar.isShowing());
        assertTrue(host.shows(activity.getString(R.string.player_bar_next)) && host.shows(activity.getString(R.string.player_bar_forward)));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(PlayerState.PLAYER_STATE_PAUSED, activity.videoView.getPlayerState());
        assertEquals(activity.getString(R.string.player_bar_resume), playText.getText().toString());
        long pausedAt = activity.videoView.getCurrentPosition();
        host.runFor(1000);
        assertEquals(pausedAt, activity.videoView.getCurrentPosition());
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.runUntil(() -> playing(activity), 5000));
        assertEquals(activity.getString(R.string.player_bar_pause), playText.getText().toString());

        // With the bar hidden, RIGHT jumps ahead (15 s, at most to 3 s before the end).
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(!bar.isShowing());
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(host.runUntil(() -> activity.videoView.getCurrentPosition() >= 7000, 5000));

        // The next-episode button plays episode 2.
        bar.findViewById(R.id.player_bar_next_btn).performClick();
        assertTrue(host.runUntil(() -> activity.epIndex == 1 && playing(activity), 15000));
        assertEquals(url(episodes, 1), activity.videoView.getVideoUrl());

        // Decoder: the system player, remembered for this film.
        bar.findViewById(R.id.player_bar_decoder_item).performClick();
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.runUntil(() -> activity.videoView.getPlayerType() == PlayerType.SYSTEM_PLAYER && playing(activity), 15000));
        assertEquals(url(episodes, 1), activity.videoView.getVideoUrl());
        assertEquals(PlayerType.SYSTEM_PLAYER.ordinal(), PlayMemory.getResolvedType(PlayMemory.buildVodKey(2001)));

        // Picture size: from "auto" (the default) up to "full screen".
        bar.findViewById(R.id.player_bar_ratio_item).performClick();
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, PlayMemory.getResolvedSize(PlayMemory.buildVodKey(2001)));
        assertEquals(ScaleMode.STRETCH, PlayerManager.getInstance().getOptions().getScaleType());
        assertEquals(activity.getString(R.string.dialog_player_size_full),
                ((TextView) bar.findViewById(R.id.player_bar_ratio_value)).getText().toString());
        // Every item of the row (label on one line, value shown) stays within it, the long track name shortened.
        host.runFor(200);
        ViewGroup row = bar.findViewById(R.id.player_bar_row);
        for (int i = 0; i < row.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) row.getChildAt(i);
            assertTrue(item.getRight() <= row.getWidth());
            assertEquals(1, ((TextView) item.getChildAt(1)).getLineCount());
            assertTrue(item.getChildAt(2).getWidth() > 0);
        }
    }

    private static String shown(SubtitleView view) {
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void subtitlesOfTheFilmShowInTimeAndTheChoicesApply() throws Exception {
        AppHost host = AppHost.launch(playIntent(1002, "Last Laugh", 0, 0));
        PlayActivity activity = (PlayActivity) host.foreground();
        SubtitleView subtitles = activity.findViewById(R.id.subtitle_view);
        PlayerControlOverlay bar = activity.findViewById(R.id.player_overlay);

        // The first track (English) is loaded from the stand-in and its first cue shows at 0.5 s.
        assertTrue(host.runUntil(() -> shown(subtitles).equals("Hello from the test clip."), 15000));
        assertTrue(activity.videoView.getCurrentPosition() >= 500);
        host.runUntil(() -> !shown(subtitles).equals("Hello from the test clip."), 5000);
        assertTrue(activity.videoView.getCurrentPosition() >= 2500);

        // Menu: [off, English, 中文 | size, sync, position, background]; the cursor starts on English.
        bar.findViewById(R.id.player_bar_cc_item).performClick();
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.runUntil(() -> shown(subtitles).equals("彩条在移动。"), 5000));
        assertEquals("中文", PlayMemory.getSavedSubtitle(PlayMemory.buildVodKey(1002)));

        float size = subtitles.getTextSize();
        bar.findViewById(R.id.player_bar_cc_item).performClick();
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);   // size row
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);  // one size up
        assertTrue(subtitles.getTextSize() > size);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);   // sync row
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);   // position row
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);  // raised
        host.key(KeyEvent.KEYCODE_BACK);        // closes the menu (the bar is not up)
        host.runFor(200);
        assertEquals(Math.round(SubtitlePrefs.POSITION_FRACTIONS[1] * subtitles.getScreenHeight()),
                ((ViewGroup.MarginLayoutParams) subtitles.getLayoutParams()).bottomMargin);
    }

    @Test
    public void aFilmLeftPartWayResumesThereAndNearItsEndAsksFirst() throws Exception {
        AppHost first = AppHost.launch(playIntent(1003, "Night Train", 0, 0));
        PlayActivity leaving = (PlayActivity) first.foreground();
        assertTrue(first.runUntil(() -> playing(leaving) && leaving.videoView.getCurrentPosition() >= 4000, 15000));
        long leftAt = leaving.videoView.getCurrentPosition();
        first.key(KeyEvent.KEYCODE_BACK);
        assertTrue(leaving.isFinishing());
        // The play position is kept each second, in whole seconds, for the detail page's next start.
        int savedSec = SpUtils.getInstance().getIntOr("requestHeartBeat1003", 0);
        assertTrue(savedSec * 1000L <= leftAt && savedSec * 1000L > leftAt - 2000);

        AppHost again = AppHost.launch(playIntent(1003, "Night Train", 0, savedSec * 1000L));
        PlayActivity resumed = (PlayActivity) again.foreground();
        assertTrue(again.runUntil(() -> playing(resumed), 15000));
        again.runFor(300);
        assertTrue(resumed.videoView.getCurrentPosition() >= savedSec * 1000L);
        assertTrue(resumed.videoView.getCurrentPosition() < savedSec * 1000L + 2000);

        // Left 2 s before the end: playback holds and the continue-or-exit prompt shows; BACK closes it
        // and playback goes on.
        AppHost nearEnd = AppHost.launch(playIntent(1003, "Night Train", 0, 8000));
        PlayActivity asking = (PlayActivity) nearEnd.foreground();
        assertTrue(nearEnd.runUntil(() -> !nearEnd.dialogs().isEmpty(), 15000));
        assertTrue(nearEnd.dialogs().get(0) instanceof ReplayDialog);
        assertEquals(PlayerState.PLAYER_STATE_PAUSED, asking.videoView.getPlayerState());
        nearEnd.key(KeyEvent.KEYCODE_BACK);
        assertTrue(nearEnd.dialogs().isEmpty());
        assertTrue(nearEnd.runUntil(() -> playing(asking), 5000));
    }

    private static boolean logged(String... parts) {
        for (String line : TestBackend.get().requestLog()) {
            boolean all = true;
            for (String p : parts) all &= line.contains(p);
            if (all) return true;
        }
        return false;
    }

    @Test
    public void progressReachesTheStandInAndTheHistoryListsTheFilm() throws Exception {
        AppHost host = AppHost.launch(playIntent(1001, "Top of the Wall", 0, 0));
        PlayActivity activity = (PlayActivity) host.foreground();
        assertTrue(host.runUntil(() -> playing(activity), 15000));
        assertTrue(host.runUntil(() -> logged("/video/heartBeat", "demandId=1001"), 10000));
        host.key(KeyEvent.KEYCODE_BACK);

        AppHost history = AppHost.launch(new Intent(app, HistoryActivity.class).putExtra("isHistory", true));
        assertTrue(history.runUntil(() -> {
            for (String t : history.visibleTexts()) if (t.contains("Top of the Wall")) return true;
            return false;
        }, 15000));
    }

    /** The lock button ScreenLockController puts on the content view. */
    private static ImageView lockButton(PlayActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        String desc = activity.getString(R.string.screen_lock_desc);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof ImageView && desc.contentEquals(v.getContentDescription())) return (ImageView) v;
        }
        return null;
    }

    @Test
    public void theScreenLockAndTheNoticeBannerWorkWhilePlaying() throws Exception {
        FairyApplication.setIsPhone(true);
        NoticeBanner.setNoticeText("Maintenance tonight at 2:00");
        // Episode 4: a stream of unknown length (an HLS playlist without an end), so it plays on as the clock moves.
        AppHost host = AppHost.launch(playIntent(1004, "Sea Breeze", 3, 0));
        PlayActivity activity = (PlayActivity) host.foreground();
        PlayerControlOverlay bar = activity.findViewById(R.id.player_overlay);
        assertTrue(host.runUntil(() -> playing(activity), 15000));

        // The lock shows with the bar; locked, keys reach neither the bar nor the screen.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        ImageView lock = lockButton(activity);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.performClick();
        assertEquals(activity.getString(R.string.screen_lock_on), ShadowToast.getTextOfLatestToast());
        assertTrue(!bar.isShowing());
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(!bar.isShowing());
        // BACK twice unlocks, and the screen stays open.
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals(activity.getString(R.string.screen_lock_back), ShadowToast.getTextOfLatestToast());
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals(activity.getString(R.string.screen_lock_off), ShadowToast.getTextOfLatestToast());
        // Unlocking brings the bar back; BACK hides it.
        assertTrue(!activity.isFinishing());
        assertTrue(bar.isShowing());
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(!bar.isShowing());

        // A minute into playback with the bar hidden, the stored notice scrolls across the top (the
        // scroll itself runs to its end at once under Robolectric, so each layout pass is watched).
        long[] shownAt = {-1};
        long start = SystemClock.elapsedRealtime();
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (shownAt[0] < 0 && host.visibleTexts().contains("Maintenance tonight at 2:00")) {
                shownAt[0] = SystemClock.elapsedRealtime() - start;
            }
        });
        for (int s = 0; s < 70 && shownAt[0] < 0; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(shownAt[0] >= 50000 && shownAt[0] <= 61000);
        assertTrue(playing(activity));
    }

    @Test
    public void aSourceThatFailsIsReopenedOnceThenRetryOrExitIsOffered() throws Exception {
        // The P2P service's process, bound as the system would bind it (its native engine can't load).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, P2pHostService.class),
                Robolectric.buildService(P2pHostService.class).create().get().onBind(new Intent(app, P2pHostService.class)));
        // Episode 2 points at a missing file: one of the film's sources, so the heartbeat accepts it, and the player fails it.
        AppHost host = AppHost.launch(playIntent(1004, "Sea Breeze", 1, 0));
        PlayActivity activity = (PlayActivity) host.foreground();

        assertTrue(host.runUntil(() -> activity.getString(R.string.play_fail_reopening).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(host.runUntil(() -> !host.dialogs().isEmpty(), 10000));
        assertTrue(host.dialogs().get(0) instanceof ConfirmDialog);
        assertTrue(host.visibleTexts().contains(activity.getString(R.string.play_fail_title)));
        assertTrue(!activity.isFinishing());

        // Closing the prompt without retrying leaves the screen.
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.runUntil(activity::isFinishing, 5000));

        // Episode 3 is a P2P source whose engine can't load here: the P2P path fails it and the screen closes.
        AppHost p2p = AppHost.launch(playIntent(1004, "Sea Breeze", 2, 0));
        PlayActivity p2pScreen = (PlayActivity) p2p.foreground();
        assertTrue(p2p.describe(), p2p.runUntil(p2pScreen::isFinishing, 15000));
        assertEquals(activity.getString(R.string.err_play), ShadowToast.getTextOfLatestToast());
    }
}
