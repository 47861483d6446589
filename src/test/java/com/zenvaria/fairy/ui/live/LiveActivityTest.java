package com.zenvaria.fairy.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvaria.backend.BackendStandIn;
import com.zenvaria.fairy.ui.dialog.ExitDialog;
import com.zenvaria.fairy.ui.dialog.NumberBoardDialog;
import com.zenvaria.fairy.ui.live.dialog.channel.ChannelDialog;
import com.zenvaria.fairy.ui.live.video.ZuiVideoView;
import com.zenvaria.fairy.ui.main.MainActivity;
import com.zenvaria.fairy.util.FastClickUtil;
import com.zenvaria.testing.AppHost;
import com.zenvaria.testing.BackendApplication;
import com.zenvaria.testing.TestBackend;
import com.newsunshine.turbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.player.PlayerState;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;

/** Live TV against the stand-in's channels, sources and programmes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class LiveActivityTest {

    private BackendStandIn backend;
    private Application app;

    @Before
    public void setUp() {
        backend = TestBackend.get();
        TestBackend.seedPassedLicence();
        app = RuntimeEnvironment.getApplication();
        // The screen's timers (auto-hide, number entry, prepare timeout) run on the main looper's
        // clock, which AppHost moves in step with real time; layout under Robolectric is slow and
        // must not eat them.
        RxJavaPlugins.setComputationSchedulerHandler(s -> AndroidSchedulers.from(Looper.getMainLooper()));
        // Robolectric restarts its clock and the prefs for each test, the JVM keeps the statics: the last
        // key time (a first key would count as a repeat) and the caches of the prefs.
        ReflectionHelpers.setStaticField(FastClickUtil.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(LocalFavorites.class, "cache", null);
        LivePlayerSettings.clearCache();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.setComputationSchedulerHandler(null);
    }

    private AppHost open() {
        return AppHost.launch(new Intent(app, LiveActivity.class));
    }

    private boolean asked(String part) {
        for (String r : backend.requestLog()) if (r.contains(part)) return true;
        return false;
    }

    /** Live TV opens on the first channel, then on the last one watched, and plays its source. */
    @Test
    public void opensOnTheLastOrFirstChannel() {
        AppHost host = open();
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "live=101&line=1"), 20000));
        assertTrue(asked("/live/channelLiveTree"));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("1  City News"));
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "live=102&line=1"), 20000));

        host.foreground().finish();
        host.runFor(300);
        AppHost again = open();
        assertTrue(again.describe(), again.runUntil(() -> playing(again, "live=102&line=1"), 20000));
    }

    /** OK opens the panel: columns, the column's channels with what is on, the programmes; a channel picked plays. */
    @Test
    public void channelPanelListsAndPlaysTheChosenChannel() {
        AppHost host = open();
        assertTrue(host.runUntil(() -> playing(host, "live=101&line=1"), 20000));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.describe(), host.runUntil(() -> host.visibleTexts().containsAll(Arrays.asList(
                "All", "Favourites", "News", "Sports", "Movies", "Private", "City News", "World Report", "Film Channel",
                app.getString(R.string.live_list_preview))), 20000));
        assertTrue(host.describe(), host.runUntil(() -> host.visibleTexts().contains(cityNews(0, true)), 10000));

        click(columns(host), "Movies");
        assertTrue(host.describe(), host.runUntil(() -> host.visibleTexts().contains("Kids")
                && !host.visibleTexts().contains("City News"), 10000));
        click(channels(host), "Kids");
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "live=302&line=1"), 20000));
        assertTrue(host.dialogs().isEmpty());
    }

    /** Up/down zap within the column; digits pick a channel by number after the pause, an unknown number is refused. */
    @Test
    public void zapsAndTakesNumbers() {
        AppHost host = open();
        assertTrue(host.runUntil(() -> playing(host, "live=101&line=1"), 20000));
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "live=102&line=1"), 20000));
        host.runFor(400);   // a key within 300 ms of the last one counts as a repeat
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "live=101&line=1"), 20000));

        host.key(KeyEvent.KEYCODE_5);
        assertEquals("5", ((TextView) host.foreground().findViewById(R.id.num_tv)).getText().toString());
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "live=301&line=1"), 20000));
        assertEquals("", ((TextView) host.foreground().findViewById(R.id.num_tv)).getText().toString());

        host.key(KeyEvent.KEYCODE_9);
        host.key(KeyEvent.KEYCODE_9);
        assertTrue(host.runUntil(() -> host.describe().contains(app.getString(R.string.noavailable)), 10000));
        assertTrue(playing(host, "live=301&line=1"));

        // OK opens the panel and drops the pending 6: 6, OK, BACK, 2 is channel 2.
        host.key(KeyEvent.KEYCODE_6);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.runFor(500);
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_2);
        assertEquals("2", ((TextView) host.foreground().findViewById(R.id.num_tv)).getText().toString());
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "live=102&line=1"), 20000));
    }

    /** INFO shows the bar with the programme on now and the next one, from the stand-in's programmes. */
    @Test
    public void infoBarShowsNowAndNext() {
        AppHost host = open();
        assertTrue(host.runUntil(() -> playing(host, "live=101&line=1"), 20000));
        host.key(KeyEvent.KEYCODE_INFO);
        assertTrue(host.describe(), host.runUntil(() -> {
            String all = host.visibleTexts().toString();
            return all.contains(app.getString(R.string.livebar_now)) && all.contains(cityNews(0, false))
                    && all.contains(app.getString(R.string.livebar_next)) && all.contains(cityNews(1, false));
        }, 20000));
    }

    /** A long press favourites a channel: the stand-in keeps it and the favourites column lists it; again removes it. */
    @Test
    public void longPressFavouritesAChannel() {
        AppHost host = open();
        assertTrue(host.runUntil(() -> playing(host, "live=101&line=1"), 20000));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.describe(), host.runUntil(() -> host.visibleTexts().contains("World Report"), 20000));
        row(channels(host), "World Report").performLongClick();
        assertTrue(host.runUntil(() -> asked("/live/favorite {") && asked("liveId=102"), 10000));
        assertTrue(LocalFavorites.isFavorite(102));

        click(columns(host), "Favourites");
        assertTrue(host.runUntil(() -> asked("/live/getFavoriteList"), 10000));
        assertTrue(host.describe(), host.runUntil(() -> host.visibleTexts().contains("World Report  ★")
                && !host.visibleTexts().contains("City News"), 10000));

        host.runFor(1600);
        row(channels(host), "World Report  ★").performLongClick();
        assertTrue(host.runUntil(() -> asked("/live/unFavorite"), 10000));
        assertFalse(LocalFavorites.isFavorite(102));
    }

    /** A locked column asks for its password on the number pad; a wrong one is refused, the right one opens it. */
    @Test
    public void lockedColumnOpensWithItsPassword() {
        AppHost host = open();
        assertTrue(host.runUntil(() -> playing(host, "live=101&line=1"), 20000));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.describe(), host.runUntil(() -> host.visibleTexts().contains("Private"), 20000));

        click(columns(host), "Private");
        assertTrue(host.describe(), host.runUntil(() -> host.foreground() instanceof NumberBoardDialog, 10000));
        type(host, "1111");
        assertTrue(seen(host, app.getString(R.string.err_211202), 10000));
        assertFalse(host.visibleTexts().contains("Late Night"));

        click(columns(host), "Private");
        assertTrue(host.runUntil(() -> host.foreground() instanceof NumberBoardDialog, 10000));
        type(host, "1234");
        assertTrue(host.describe(), host.runUntil(() -> host.visibleTexts().contains("Late Night"), 10000));
    }

    /** Left/right change the audio track of a channel with two; the choice is back when the channel is. */
    @Test
    public void leftRightChangeTheAudioTrackAndItIsRemembered() {
        AppHost host = open();
        assertTrue(host.runUntil(() -> playing(host, "live=101&line=1"), 20000));
        host.key(KeyEvent.KEYCODE_4);
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "live=202&line=1"), 20000));
        host.runFor(1000);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(host.describe(), host.runUntil(() -> host.visibleTexts().contains("Audio track 2/2 Chinese"), 5000));
        assertEquals(1, video(host).getSelectedAudioTrack());

        host.key(KeyEvent.KEYCODE_1);
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "live=101&line=1"), 20000));
        host.key(KeyEvent.KEYCODE_4);
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "live=202&line=1") && video(host).getSelectedAudioTrack() == 1, 20000));
    }

    /** MENU opens the settings panel; its decoder, picture and subtitle choices apply. */
    @Test
    public void settingsPanelChangesDecoderPictureAndSubtitles() {
        AppHost host = open();
        assertTrue(host.runUntil(() -> playing(host, "live=101&line=1"), 20000));
        host.key(KeyEvent.KEYCODE_MENU);
        host.runFor(300);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);   // Picture: Auto (last) -> Full
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.runFor(300);
        assertEquals(2, LivePlayerSettings.getChannelPlayerSize(101));

        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);    // Decoder
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.describe(), host.runUntil(() -> host.visibleTexts().contains(app.getString(R.string.dialog_player_type_soft).trim()), 5000));
        assertEquals(LivePlayerSettings.PLAYER_TYPES[1], LivePlayerSettings.getPlayerType(101));
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "live=101&line=1"), 20000));
        assertEquals(LivePlayerSettings.PLAYER_TYPES[0], LivePlayerSettings.getPlayerType(102));

        // Subtitles (channel 102 carries an English rendition): [Off, English | Size, ...], Size one step up.
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "live=102&line=1"), 20000));
        int size = LiveSubtitleSettingsKt.getSize();
        host.key(KeyEvent.KEYCODE_MENU);
        host.runFor(300);
        host.foreground().findViewById(R.id.player_bar_cc_item).performClick();
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(size + 1, LiveSubtitleSettingsKt.getSize());
    }

    /** A dead line gives way to the next one; with every line dead the screen says so, and OK retries. */
    @Test
    public void deadSourcesTryTheNextLineThenShowTheError() {
        AppHost host = open();
        assertTrue(host.runUntil(() -> playing(host, "live=101&line=1"), 20000));
        host.key(KeyEvent.KEYCODE_3);
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "live=201&line=2"), 30000));
        // The live line plays on, so the dead first line brings no "Source updated" again and again
        host.runFor(30000);
        assertFalse(host.describe().contains(app.getString(R.string.live_source_updated)));

        host.key(KeyEvent.KEYCODE_8);
        assertTrue(seen(host, app.getString(R.string.live_source_unavailable), 150000));
        int asks = count("/live/sourceUrl");
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(seen(host, app.getString(R.string.live_source_retrying), 10000));
        assertTrue(host.runUntil(() -> count("/live/sourceUrl") > asks, 10000));
    }

    /** BACK asks to exit, BACK again exits; started from the splash it goes back to the home screen. */
    @Test
    public void backAsksThenExitsToHome() throws Exception {
        AppHost host = AppHost.launch(new Intent(app, LiveActivity.class).putExtra(LiveActivity.EXTRA_JUMP_LIVE, true));
        assertTrue(host.runUntil(() -> playing(host, "live=101&line=1"), 20000));
        Activity live = host.foreground();
        Handler ui = ReflectionHelpers.getField(live, "uiHandler");
        host.key(KeyEvent.KEYCODE_BACK);
        host.runFor(300);
        assertTrue(host.dialogs().toString(), !host.dialogs().isEmpty() && host.dialogs().get(host.dialogs().size() - 1) instanceof ExitDialog);
        assertTrue(host.visibleTexts().contains(app.getString(R.string.live_exit_title)));
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.describe(), host.runUntil(() -> host.foreground() instanceof MainActivity, 10000));
        // Once the screen is gone, its network speed readings (every 500 ms) stop reaching it.
        assertTrue(host.runUntil(live::isDestroyed, 5000));
        host.runFor(100);
        Thread.sleep(1200);
        assertFalse(ui.hasMessages(100));
    }

    // ------------------------------------------------------------------ helpers

    private int count(String part) {
        int n = 0;
        for (String r : backend.requestLog()) if (r.contains(part)) n++;
        return n;
    }

    /** Whether the text shows (on screen or in a toast) within the time. */
    private static boolean seen(AppHost host, String text, long ms) {
        StringBuilder all = new StringBuilder();
        return host.runUntil(() -> all.append(host.describe()).indexOf(text) >= 0, ms);
    }

    private static final String[] CITY_NEWS = {"早间新闻", "财经快报", "午间新闻", "天气预报", "城市观察", "晚间新闻"};

    /** City News (101) in the stand-in: 30-minute programmes from midnight, its names in turn; ahead 0 is on now. */
    private static String cityNews(int ahead, boolean withStart) {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        long k = (now - c.getTimeInMillis()) / 1_800_000L + ahead;
        long start = c.getTimeInMillis() + k * 1_800_000L;
        String name = CITY_NEWS[(int) (k % CITY_NEWS.length)];
        return withStart ? String.format("Now: %tH:%tM  %s", start, start, name) : name;
    }

    private static void type(AppHost host, String digits) {
        Activity board = host.foreground();
        int[] keys = {R.id.dialog_keyboard_num0, R.id.dialog_keyboard_num1, R.id.dialog_keyboard_num2, R.id.dialog_keyboard_num3,
                R.id.dialog_keyboard_num4, R.id.dialog_keyboard_num5, R.id.dialog_keyboard_num6, R.id.dialog_keyboard_num7,
                R.id.dialog_keyboard_num8, R.id.dialog_keyboard_num9};
        for (char ch : digits.toCharArray()) {
            board.findViewById(keys[ch - '0']).performClick();
            host.runFor(100);
        }
        board.findViewById(R.id.dialog_sure_ftv).performClick();
        host.runFor(300);
    }

    static ZuiVideoView video(AppHost host) {
        Activity a = host.foreground();
        return a instanceof LiveActivity ? (ZuiVideoView) a.findViewById(R.id.vv) : null;
    }

    static boolean playing(AppHost host, String urlPart) {
        ZuiVideoView v = video(host);
        if (v == null || v.getVideoUrl() == null || !v.getVideoUrl().endsWith(urlPart)) return false;
        PlayerState s = v.getPlayerState();
        return s == PlayerState.PLAYER_STATE_PLAYING_CLEAR || s == PlayerState.PLAYER_STATE_PLAYING_SHOW;
    }

    static ChannelDialog panel(AppHost host) {
        for (Dialog d : host.dialogs()) if (d instanceof ChannelDialog) return (ChannelDialog) d;
        throw new AssertionError("channel panel not shown: " + host.describe());
    }

    static View columns(AppHost host) {
        return panel(host).findViewById(R.id.dialog_channel_first_rv);
    }

    static View channels(AppHost host) {
        return panel(host).findViewById(R.id.dialog_channel_second_rv);
    }

    static View row(View list, String text) {
        View v = findText(list, text);
        assertNotNull(text, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    static void click(View list, String text) {
        row(list, text).performClick();
    }

    static View findText(View v, String text) {
        return AppHost.findText(v, text, true, true);
    }
}
