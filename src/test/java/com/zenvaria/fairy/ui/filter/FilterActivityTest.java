/*
 * One Robolectric test of FilterActivity that narrows the film grid step by step, with a local
 * text search and click helper. Each choice takes two clicks: the category label, then the option.
 * The grid goes from any results to 3 (Series), then 1 (Japan), then 0 (2019), at which point the
 * empty-state message shows. It also checks that DOWN from a choice moves focus into the grid.
 */
package com.zenvaria.fairy.ui.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

/** The filter screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class FilterActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void seed() {
        TestBackend.seedPassedLicence();
    }

    /**
     * Depth-first search for a view whose whole text equals text; a view that is not VISIBLE is
     * skipped along with its subtree. Children are searched last to first, so when two views carry
     * the same text the one later in the child order is returned.
     */
    public static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void click(AppHost host, String text) {
        // Searches from the decor view, so dialogs and other windows are not searched.
        View v = findText(host.foreground().getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // 200 ms lets the click's updates run before the next step.
        host.runFor(200);
    }

    @Test
    public void choicesListTheMatchingFilmsAndNoMatchShowsTheEmptyState() {
        AppHost host = AppHost.launch(new Intent(app, FilterActivity.class));
        FilterActivity filter = (FilterActivity) host.foreground();
        RecyclerView grid = filter.findViewById(R.id.filter2_grid);
        TextView message = filter.findViewById(R.id.filter2_message);
        // Waits for the first, unfiltered load before making any choice.
        assertTrue(host.runUntil(() -> grid.getAdapter().getItemCount() > 0, 15000));

        click(host, "Channel");
        click(host, "Series");
        assertTrue(host.runUntil(() -> grid.getAdapter().getItemCount() == 3, 10000));
        // DOWN from the choice focuses the first film.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.runUntil(grid::hasFocus, 2000));

        click(host, "Area");
        click(host, "Japan");
        assertTrue(host.runUntil(() -> grid.getAdapter().getItemCount() == 1, 10000));

        click(host, "Year");
        click(host, "2019");
        // An empty result must both empty the grid and show the message view.
        assertTrue(host.runUntil(() -> grid.getAdapter().getItemCount() == 0 && message.isShown(), 10000));
        assertEquals("No title matches these choices", message.getText().toString());
    }
}
