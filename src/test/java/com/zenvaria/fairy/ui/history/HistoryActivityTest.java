package com.zenvaria.fairy.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.newsunshine.turbo.R;
import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.testing.AppHost;
import com.zenvaria.testing.BackendApplication;
import com.zenvaria.testing.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** History and favourites from the stand-in merged with the local library. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class HistoryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Whether the stand-in's list (history or favourites) holds this film. */
    private static boolean serverLists(String path, int id) {
        try {
            return TestBackend.post(path + "?page=1&limit=20").contains("\"id\":" + id + ",");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static MovieInfo film(int id) {
        MovieInfo m = new MovieInfo();
        m.setId(id);
        m.setDemandId(id);
        return m;
    }

    @Before
    public void seed() throws Exception {
        TestBackend.seedPassedLicence();
        // The server knows one watched and one favourite film (another box's), this box one of each.
        TestBackend.post("/video/heartBeat?demandId=2001&playTime=95&sourceUrl=x&id=0");
        TestBackend.post("/video/mark?demandId=3002");
        MovieInfo watched = film(1004);
        watched.setEnName("Sea Breeze");
        LocalLibrary.addHistory(watched);
        MovieInfo liked = film(1003);
        liked.setEnName("Night Train");
        LocalLibrary.addFavorite(liked);
    }

    private static boolean asksToConfirm(AppHost host) {
        return !host.dialogs().isEmpty() && host.dialogs().get(0) instanceof ConfirmDialog;
    }

    @Test
    public void bothListsMergeServerAndBoxThenOneIsDeletedAndAllCleared() throws Exception {
        AppHost host = AppHost.launch(new Intent(app, HistoryActivity.class).putExtra("isHistory", true));
        HistoryActivity history = (HistoryActivity) host.foreground();
        RecyclerView grid = history.findViewById(R.id.history_grid);
        // This box's entry first, then the server's.
        assertTrue(host.runUntil(() -> host.shows("Detective Files") && host.shows("Sea Breeze"), 15000));
        assertEquals(2, grid.getAdapter().getItemCount());

        // MENU on the server's film asks first; OK removes it here and on the server.
        grid.findViewHolderForAdapterPosition(1).itemView.requestFocus();
        host.key(KeyEvent.KEYCODE_MENU);
        host.runFor(200);
        assertTrue(asksToConfirm(host));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.runUntil(() -> !host.shows("Detective Files"), 5000));
        assertTrue(host.runUntil(() -> !serverLists("/device/demandHistory", 2001), 5000));
        assertEquals(1, grid.getAdapter().getItemCount());

        // Clear asks with the focus on cancel; RIGHT then OK empties the list here and on the server.
        history.findViewById(R.id.history_clear_btn).performClick();
        host.runFor(200);
        assertTrue(asksToConfirm(host));
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.runUntil(() -> grid.getAdapter().getItemCount() == 0, 5000));
        assertTrue(host.shows(history.getString(R.string.history2_empty_history)));
        assertFalse(LocalLibrary.hasHistory());
        assertTrue(TestBackend.get().requestLog().stream().anyMatch(l -> l.contains("/device/clearDemandHistory")));

        // RIGHT on the tab bar opens the favourites: the server's and this box's.
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(host.runUntil(() -> host.shows("Magic Forest") && host.shows("Night Train"), 15000));
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void withHistoryOnlyClearIsReachedByKeys() throws Exception {
        LocalLibrary.clearFavorites();
        TestBackend.post("/device/clearDemandFavorite");
        AppHost host = AppHost.launch(new Intent(app, HistoryActivity.class).putExtra("isHistory", true));
        HistoryActivity history = (HistoryActivity) host.foreground();
        assertTrue(host.runUntil(() -> host.shows("Detective Files") && host.shows("Sea Breeze"), 15000));

        // From the History tab, RIGHT passes Favourites on to Clear and the history stays; OK, RIGHT, OK clears it.
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.runFor(500);
        assertTrue(history.findViewById(R.id.history_clear_btn).isFocused());
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.runFor(200);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.runUntil(() -> host.shows(history.getString(R.string.history2_empty_history)), 5000));
        assertFalse(LocalLibrary.hasHistory());
    }
}
