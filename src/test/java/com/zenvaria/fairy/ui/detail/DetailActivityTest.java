package com.zenvaria.fairy.ui.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.zenvaria.fairy.ui.player.PlayActivity;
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
import org.robolectric.annotation.GraphicsMode;

/** The detail page of a 32-episode series. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = BackendApplication.class)
public class DetailActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void seedPassedLicence() {
        TestBackend.seedPassedLicence();
    }

    private static boolean logged(String text) {
        for (String line : TestBackend.get().requestLog()) if (line.contains(text)) return true;
        return false;
    }

    @Test
    public void showsTheSeriesInRangesTogglesTheFavouriteAndPlaysAnEpisode() {
        AppHost host = AppHost.launch(new Intent(app, DetailActivity.class).putExtra("id", 3003));
        DetailActivity detail = (DetailActivity) host.foreground();
        RecyclerView episodes = detail.findViewById(R.id.rv);
        ViewGroup ranges = detail.findViewById(R.id.detail_range_tabs);
        // 30 episodes is the first range, 1-30, of the 32; the related row must also be visible
        // before the test goes on.
        assertTrue(host.describe(), host.runUntil(() -> host.shows("星海长征") && episodes.getAdapter().getItemCount() == 30
                && detail.findViewById(R.id.detail_related_row).isShown(), 15000));
        assertTrue(host.runUntil(() -> logged("/images/poster6.png"), 10000));
        assertTrue(host.shows("32 episodes") && host.shows("Star Squad") && host.shows("Magic Forest"));

        // Sort toggle, then the two range tabs 1-30 and 31-32.
        assertEquals(3, ranges.getChildCount());
        assertEquals("31-32", ((TextView) ranges.getChildAt(2)).getText().toString());
        // The 31-32 tab narrows the list to the two remaining episodes.
        ranges.getChildAt(2).performClick();
        host.runFor(200);
        assertEquals(2, episodes.getAdapter().getItemCount());

        View more = detail.findViewById(R.id.detail_more_tv);
        assertTrue(host.describe(), more.isShown());
        more.performClick();
        host.runFor(200);
        // The newest dialog is the last one in the host's list.
        Dialog top = host.dialogs().get(host.dialogs().size() - 1);
        assertTrue(top instanceof DetailDescDialog);
        assertTrue(((TextView) top.findViewById(R.id.detail_desc_text)).getText().toString().endsWith("留下的承诺。"));
        top.findViewById(R.id.detail_desc_close).performClick();
        host.runFor(200);

        // The first click marks the film as a favourite; the second click removes it, and each is
        // confirmed by its own request.
        detail.findViewById(R.id.activity_detail_collect_tv).performClick();
        assertTrue(host.runUntil(() -> logged("/video/mark"), 10000));
        assertTrue(host.shows("Favourited"));
        detail.findViewById(R.id.activity_detail_collect_tv).performClick();
        assertTrue(host.runUntil(() -> logged("/device/removeDemandFavorite"), 10000));

        // Position 1 in the 31-32 range is episode 32, so epIndex is the zero-based 31.
        episodes.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertNotNull(play);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(31, play.getIntExtra("epIndex", -1));
        JsonArray sources = JsonParser.parseString(play.getStringExtra("source")).getAsJsonArray();
        // The intent carries all 32 sources rather than only the selected range; the one at index
        // 31 points at ep=32.
        assertEquals(32, sources.size());
        assertTrue(sources.get(31).getAsJsonObject().get("sourceUrl").getAsString().endsWith("film=3003&ep=32"));
    }
}
