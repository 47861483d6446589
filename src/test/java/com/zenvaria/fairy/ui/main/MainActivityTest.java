/*
 * Drives MainActivity under Robolectric against the seeded TestBackend and checks what the home
 * screen shows and where each control leads. Before every test a passed licence is seeded, then
 * openHome launches the screen and the test polls the AppHost with runUntil, since content arrives
 * asynchronously. Clicks go through clickAndPeek, which reads the intent the app asked to start
 * from the shadow application rather than letting the host start it, so one test can check several
 * targets from the same home. Dialogs are found with top, which looks only at the last dialog the
 * host lists.
 */
package com.zenvaria.fairy.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.back.BackActivity;
import com.zenvaria.fairy.ui.detail.DetailActivity;
import com.zenvaria.fairy.ui.dialog.AccountDialog;
import com.zenvaria.fairy.ui.dialog.ChoiceDialog;
import com.zenvaria.fairy.ui.history.HistoryActivity;
import com.zenvaria.fairy.ui.iptv.IptvSourceDialog;
import com.zenvaria.fairy.ui.list.ListActivity;
import com.zenvaria.fairy.ui.live.LiveActivity;
import com.zenvaria.fairy.ui.live.RecentChannels;
import com.zenvaria.fairy.ui.search.SearchActivity;
import com.zenvaria.fairy.ui.setting.SettingActivity;
import com.zenvaria.fairy.ui.topic.TopicPlayActivity;
import com.zenvaria.fairy.ui.widget.NoticeBanner;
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

import butterknife.internal.DebouncingOnClickListener;

import java.util.Collections;
import java.util.List;

/** The home screen behind the licence check, with the stand-in's content. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class MainActivityTest {

    /**
     * Context for the intents built here and for the home-style preference that openHome and the
     * simple-style test read and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void seedPassedLicence() {
        TestBackend.seedPassedLicence();
    }

    private AppHost openHome(boolean askStyle) {
        // With askStyle false the style question counts as already asked, so the home opens
        // straight on its rows; true leaves it unasked so the ChoiceDialog of the simple-style
        // test appears.
        if (!askStyle) HomeStyleHelper.markStyleAsked(app);
        // Butterknife's click debounce is reset, since a click of an earlier test may have left it off.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        AppHost host = AppHost.launch(new Intent(app, MainActivity.class));
        // Fails at once if the launch ended anywhere but the home, before any test step runs.
        assertTrue(host.foreground() instanceof MainActivity);
        return host;
    }

    private static View findText(View v, String text) {
        return AppHost.findText(v, text, false, true);
    }

    /** The card (row item) that holds the text. */
    private static View card(View root, String text) {
        View v = findText(root, text);
        while (v != null && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /** Clicks and returns what the app asked to start, without the host starting it. */
    private Intent clickAndPeek(View v) {
        // Makes a missing card fail on the lookup instead of as a NullPointerException on the
        // click.
        assertNotNull(v);
        v.performClick();
        // Runs the work the click posted to the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next recorded intent off the queue, or null when nothing was started, which
        // the IPTV tile check relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    private static <T extends Dialog> T top(AppHost host, Class<T> type) {
        List<Dialog> ds = host.dialogs();
        // Only the newest dialog counts: with a ChoiceDialog on top, asking for ChannelHomeDialog
        // gives null even if one lies beneath it.
        return ds.isEmpty() || !type.isInstance(ds.get(ds.size() - 1)) ? null : type.cast(ds.get(ds.size() - 1));
    }

    @Test
    public void tabsComeFromContentTypesAndFocusSwitchesRowsAndBackdrop() {
        AppHost host = openHome(false);
        MainActivity home = (MainActivity) host.foreground();
        // Waits up to 15 s for all four content-type tabs and a Featured film; describe() is the
        // failure message.
        assertTrue(host.describe(), host.runUntil(() -> home.tabBar.getTabCount() == 4 && host.shows("Top of the Wall"), 15000));
        assertTrue(host.shows("Featured"));
        assertTrue(host.shows("Movies") && host.shows("Series") && host.shows("Anime"));
        // The remote moves the focus to the next tab.
        home.tabBar.getTabView(1).requestFocus();
        assertEquals(1, home.tabBar.getSelectedTab());
        assertTrue(host.describe(), host.runUntil(() -> host.shows("Archive Film 01"), 10000));
        assertFalse(host.shows("Detective Files"));
        // The backdrop's private loadToken, read by reflection, changes when a new backdrop load
        // starts; the assertion after the tab switch relies on that.
        int moviesBackdrop = ReflectionHelpers.getField(home.backdrop, "loadToken");

        home.tabBar.getTabView(2).requestFocus();
        assertTrue(host.describe(), host.runUntil(() -> host.shows("Detective Files"), 10000));
        assertFalse(host.shows("Archive Film 01"));
        assertNotEquals(moviesBackdrop, (int) ReflectionHelpers.getField(home.backdrop, "loadToken"));
    }

    @Test
    public void posterOpensItsDetailAndMoreOpensTheListOfTheRow() {
        AppHost host = openHome(false);
        MainActivity home = (MainActivity) host.foreground();
        assertTrue(host.describe(), host.runUntil(() -> home.tabBar.getTabCount() == 4, 15000));
        home.tabBar.getTabView(1).requestFocus();
        assertTrue(host.describe(), host.runUntil(() -> host.shows("Top of the Wall"), 10000));

        Intent detail = clickAndPeek(card(home.rowsContainer, "Top of the Wall"));
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1001, detail.getIntExtra("id", 0));

        // First row of the Movies tab; its last adapter item is the "more" card that opens the
        // row's list.
        RecyclerView row = (RecyclerView) home.rowsContainer.getChildAt(0).findViewById(com.newsunshine.turbo.R.id.home_row_rv);
        int last = row.getAdapter().getItemCount() - 1;
        // Scrolling first lays the last item out, since findViewHolderForAdapterPosition gives
        // null for a position with no bound view; runFor lets that layout pass happen.
        row.scrollToPosition(last);
        host.runFor(200);
        Intent list = clickAndPeek(row.findViewHolderForAdapterPosition(last).itemView);
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        // The list is opened for the row's id 1, titled after the tab.
        assertEquals(1, list.getIntExtra("id", 0));
        assertEquals("Movies", list.getStringExtra("title"));
    }

    @Test
    public void topButtonsOpenSearchHistorySettingsAndTheAccount() {
        AppHost host = openHome(false);
        MainActivity home = (MainActivity) host.foreground();
        assertEquals(SearchActivity.class.getName(), clickAndPeek(home.searchTitle).getComponent().getClassName());
        Intent history = clickAndPeek(home.historyTitle);
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        // isHistory true picks the history list; the Favourites entry in the Mine panel opens the
        // same activity with false.
        assertTrue(history.getBooleanExtra("isHistory", false));
        assertEquals(SettingActivity.class.getName(), clickAndPeek(home.settingTitle).getComponent().getClassName());

        // Days left is a licence call: the stand-in refuses it, so no day count is shown.
        host.runFor(1000);
        // With no day count the label keeps the plain "Account" text, and a click on it still
        // opens the AccountDialog.
        assertEquals("Account", home.lastDayTv.getText().toString());
        home.lastDayTv.performClick();
        host.runFor(300);
        assertNotNull(top(host, AccountDialog.class));
    }

    @Test
    public void entryTilesOpenLiveReplayIptvAndSports() {
        AppHost host = openHome(false);
        MainActivity home = (MainActivity) host.foreground();
        assertTrue(host.describe(), host.runUntil(() -> host.shows("Live TV"), 10000));
        assertEquals(LiveActivity.class.getName(), clickAndPeek(card(home.rowsContainer, "Live TV")).getComponent().getClassName());
        assertEquals(BackActivity.class.getName(), clickAndPeek(card(home.rowsContainer, "Catch-up")).getComponent().getClassName());

        // No IPTV source yet: the tile opens the source dialog instead of the player.
        assertNull(clickAndPeek(card(home.rowsContainer, "IPTV sources")));
        host.runFor(300);
        IptvSourceDialog sources = top(host, IptvSourceDialog.class);
        assertNotNull(sources);
        sources.dismiss();

        assertTrue(host.describe(), host.runUntil(() -> host.shows("Reds VS Blues"), 15000));
        Intent sports = clickAndPeek(card(home.rowsContainer, "Reds VS Blues"));
        assertEquals(TopicPlayActivity.class.getName(), sports.getComponent().getClassName());
        // The sports card opens the topic player in its live mode, not as a replay.
        assertEquals(TopicPlayActivity.KIND_LIVE, sports.getIntExtra(TopicPlayActivity.KIND_KEY, -1));
    }

    /**
     * Back on the home screen from a Recommended film, the "Continue watching" row shows what was
     * watched meanwhile, each row shows once and the film keeps the focus.
     */
    @Test
    public void backOnTheHomeTheContinueRowShowsWhatWasWatched() throws Exception {
        AppHost host = openHome(false);
        MainActivity home = (MainActivity) host.foreground();
        assertTrue(host.describe(), host.runUntil(() -> host.shows("Top of the Wall") && host.shows("Reds VS Blues"), 15000));
        // Down from the tab past the hero, Watch TV and Sports, then right to the second Recommended film.
        for (int i = 0; i < 4; i++) host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Four downs and one right must land on the second Recommended film before OK opens it.
        assertTrue(card(home.rowsContainer, "Detective Files").isFocused());
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.runUntil(() -> host.foreground() instanceof DetailActivity, 5000));
        // Meanwhile a film is watched: the player's heartbeat records it on the server.
        TestBackend.post("/video/heartBeat?demandId=2003&playTime=95&sourceUrl=x&id=0");
        host.key(KeyEvent.KEYCODE_BACK);
        // The "Dynasty" card appearing marks the refreshed Continue watching row.
        assertTrue(host.describe(), host.runUntil(() -> host.foreground() == home && card(home.rowsContainer, "Dynasty") != null, 10000));
        // Focus must come back to the film that was opened, not to the first card.
        assertTrue(host.describe(), host.runUntil(() -> card(home.rowsContainer, "Detective Files").isFocused(), 3000));
        for (String row : new String[]{"Watch TV", "Sports", "Continue watching", "Recommended"}) {
            // Each row title shows exactly once, so the reload replaces rows instead of adding
            // copies.
            assertEquals(row, 1, Collections.frequency(host.visibleTexts(), row));
        }
    }

    /**
     * JUnit's assertNull under a plain name, since only the other assertions are imported
     * statically.
     */
    private static void assertNull(Object o) {
        org.junit.Assert.assertNull(o);
    }

    @Test
    public void simpleStyleListsChannelsStartsLiveAndOpensItsPanels() throws Exception {
        AppHost host = openHome(true);
        ChoiceDialog prompt = top(host, ChoiceDialog.class);
        assertNotNull(prompt);
        View simple = findText(prompt.getWindow().getDecorView(), "Simple home");
        while (!simple.hasOnClickListeners()) simple = (View) simple.getParent();
        simple.performClick();
        host.runFor(200);
        // Picking the simple home stores the style and opens the channel dialog over the home.
        assertTrue(HomeStyleHelper.isSimpleStyle(app));
        ChannelHomeDialog channels = top(host, ChannelHomeDialog.class);
        assertNotNull(channels);
        assertTrue(host.describe(), host.runUntil(() -> host.shows("City News"), 10000));

        // The dialog's private channel list is read by reflection; clicking a channel starts the
        // live player at once.
        Intent live = clickAndPeek(card(ReflectionHelpers.getField(channels, "channelList"), "City News"));
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());

        // OK on "Start live TV", channel 3 picked there: back home, the line names that channel.
        TextView liveButton = ReflectionHelpers.getField(channels, "liveButton");
        // Left from the channel list reaches the "Start live TV" button.
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(liveButton.isFocused());
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.runUntil(() -> host.foreground() instanceof LiveActivity, 5000));
        host.key(KeyEvent.KEYCODE_3);
        // Waits until the recent-channel list leads with 201, the channel key 3 chose.
        assertTrue(host.runUntil(() -> RecentChannels.getRecentChannels().get(0) == 201, 15000));
        host.key(KeyEvent.KEYCODE_BACK);
        host.runFor(300);
        host.key(KeyEvent.KEYCODE_BACK);
        // The channel dialog must be on top again and its private lastName view must name the
        // channel just watched.
        assertTrue(host.describe(), host.runUntil(() -> top(host, ChannelHomeDialog.class) == channels
                && "Sports One".equals(((TextView) ReflectionHelpers.getField(channels, "lastName")).getText().toString()), 10000));
        // Once a channel has been watched the button reads "Continue watching".
        assertEquals("Continue watching", liveButton.getText().toString());

        // The Movies panel open while a film is watched lists it once back.
        ((View) findText(channels.getWindow().getDecorView(), "Movies").getParent()).performClick();
        host.runFor(200);
        MoviesDialog movies = top(host, MoviesDialog.class);
        assertNotNull(movies);
        ((View) findText(movies.getWindow().getDecorView(), "Search").getParent()).performClick();
        assertTrue(host.runUntil(() -> host.foreground() instanceof SearchActivity, 5000));
        // The film is watched while Search is in front, so the Movies panel must refresh when it
        // is back on top.
        TestBackend.post("/video/heartBeat?demandId=2003&playTime=95&sourceUrl=x&id=0");
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.describe(), host.runUntil(() -> top(host, MoviesDialog.class) == movies
                && findText(movies.getWindow().getDecorView(), "Dynasty") != null, 10000));
        movies.dismiss();

        ((View) findText(channels.getWindow().getDecorView(), "Mine").getParent()).performClick();
        host.runFor(200);
        MineDialog mine = top(host, MineDialog.class);
        assertNotNull(mine);
        Intent favourites = clickAndPeek((View) findText(mine.getWindow().getDecorView(), "Favourites").getParent());
        assertEquals(HistoryActivity.class.getName(), favourites.getComponent().getClassName());
        // The default true means only an explicit false passes, so Favourites is told apart from
        // history.
        assertFalse(favourites.getBooleanExtra("isHistory", true));
    }

    @Test
    public void theServersNoticeScrollsAndIsStoredForThePlayerBanner() {
        AppHost host = openHome(false);
        MainActivity home = (MainActivity) host.foreground();
        // The notice row stays hidden until the server's notice arrives, so visibility is polled.
        assertTrue(host.describe(), host.runUntil(() -> home.tipsRl.getVisibility() == View.VISIBLE, 10000));
        assertTrue(home.tipsFtv.getText().toString().contains("Welcome to the test server."));
        assertFalse(home.tipsFtv.getText().toString().contains("switched off"));
        // The notice text holds the focus, which a marquee TextView needs in order to scroll.
        assertTrue(home.tipsFtv.isFocused());
        // The shown text is the very string stored under NoticeBanner.KEY_NOTICE_TEXT for the
        // player's banner.
        assertEquals(home.tipsFtv.getText().toString(),
                SpUtils.getInstance().getString(NoticeBanner.KEY_NOTICE_TEXT));
    }
}
