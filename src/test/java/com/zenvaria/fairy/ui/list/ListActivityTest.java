/*
 * Opens ListActivity for channel id 1 titled "Movies" against the test backend and checks its type
 * tabs, paged grid and filter button in one pass. The test waits for four tabs and a first page of
 * 30 items, scrolls to the last item to pull the next page, picks a type tab, then clicks the
 * filter and reads the Intent Robolectric recorded as started.
 */
package com.zenvaria.fairy.ui.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenvaria.fairy.ui.filter.FilterActivity;
import com.zenvaria.fairy.ui.main.widget.HomeTabBar;
import com.zenvaria.fairy.ui.widget.TvPillButton;
import com.zenvaria.testing.AppHost;
import com.zenvaria.testing.BackendApplication;
import com.zenvaria.testing.TestBackend;
import com.newsunshine.turbo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The category list of a channel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class ListActivityTest {

    /**
     * Builds the launch Intent and, through shadowOf, exposes the activities started by the list.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before the test so the list launches with the licence already marked passed.
     */
    @Before
    public void seedPassedLicence() {
        TestBackend.seedPassedLicence();
    }


    @Test
    public void typeTabsGridPagesAndTheFilter() {
        AppHost host = AppHost.launch(new Intent(app, ListActivity.class).putExtra("id", 1).putExtra("title", "Movies"));
        ListActivity list = (ListActivity) host.foreground();
        HomeTabBar tabs = list.findViewById(R.id.list2_tab_bar);
        RecyclerView grid = list.findViewById(R.id.list2_grid);
        // Tab count 4 and first-page size 30 are polled together for up to 15 s until both hold.
        assertTrue(host.runUntil(() -> tabs.getTabCount() == 4 && grid.getAdapter().getItemCount() == 30, 15000));
        assertTrue(host.shows("Action") && host.shows("Comedy") && host.shows("Drama"));

        // Focus reaching the end of the grid loads the next page (36 films in Movies).
        grid.scrollToPosition(29);
        // Position 29 is the last of the 30 loaded items; reaching it brings in the rest, 36 in
        // all.
        assertTrue(host.runUntil(() -> grid.getAdapter().getItemCount() == 36, 10000));

        // A type tab lists that type only (13 comedies).
        tabs.getTabView(2).performClick();
        // Tab index 2 is the comedy type: 13 items, with Last Laugh listed and Night Train gone.
        assertTrue(host.runUntil(() -> grid.getAdapter().getItemCount() == 13, 10000));
        assertTrue(host.shows("Last Laugh"));
        assertFalse(host.shows("Night Train"));

        TvPillButton filter = list.findViewById(R.id.list2_filter_btn);
        assertEquals(View.VISIBLE, filter.getVisibility());
        filter.performClick();
        // The filter click's Intent must target FilterActivity, carry channelId 1 from the launch
        // extra and typeId 12 for the selected tab.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("channelId", 0));
        assertEquals(12, next.getIntExtra("typeId", 0));
    }
}
