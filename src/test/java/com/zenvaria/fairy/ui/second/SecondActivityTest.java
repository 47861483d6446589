/*
 * Launches SecondActivity for category id 1, titled "Movies", and moves focus down its left list
 * of six rows. A category row fills the right list. The search row opens a KeyBoardDialog whose
 * letters and find key narrow the list. The filter row swaps in a list of option rows plus a find
 * button. Only focus changes on the left rows drive the screen; they are never clicked. Between
 * steps the test waits on adapter counts, then pauses briefly with runFor so the new rows are laid
 * out before they are searched.
 */
package com.zenvaria.fairy.ui.second;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvaria.fairy.ui.dialog.KeyBoardDialog;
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

/** The second page's category, search and filter views. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class SecondActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so the seeded licence is in place before the activity launches.
     */
    @Before
    public void seed() {
        TestBackend.seedPassedLicence();
    }


    private static View findText(View v, String text) {
        return AppHost.findText(v, text, true, false);
    }

    /**
     * Clicks the way a user does: it climbs from the matched text to its nearest clickable
     * ancestor, because a row's label need not take clicks itself.
     */
    private static void click(RecyclerView row, String text) {
        View v = findText(row, text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Treats a list that has no adapter yet as empty, so the runUntil conditions can poll before
     * loading finishes without a NullPointerException.
     */
    private static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    @Test
    public void categorySearchAndFilterListFilms() {
        // The activity takes the category from its "id" and "title" extras.
        AppHost host = AppHost.launch(new Intent(app, SecondActivity.class).putExtra("id", 1).putExtra("title", "Movies"));
        SecondActivity second = (SecondActivity) host.foreground();
        RecyclerView left = second.findViewById(R.id.left_rv);
        RecyclerView right = second.findViewById(R.id.right_rv);
        RecyclerView filters = second.findViewById(R.id.right_filter_rv);
        assertTrue(host.runUntil(() -> count(left) == 6, 15000));
        // Lets the six left rows be laid out so findViewHolderForAdapterPosition below returns
        // holders for them.
        host.runFor(200);

        // Filter, Search, All, Action, Comedy, Drama: Comedy lists its 13 films.
        left.findViewHolderForAdapterPosition(4).itemView.requestFocus();
        assertTrue(host.runUntil(() -> count(right) == 13, 10000));
        host.runFor(200);
        assertNotNull(findText(right, "Last Laugh"));

        // Position 1 is Search. Focusing it opens the keyboard dialog, which is taken as the last
        // entry in the host's dialog list.
        left.findViewHolderForAdapterPosition(1).itemView.requestFocus();
        host.runFor(200);
        Dialog top = host.dialogs().get(host.dialogs().size() - 1);
        assertTrue(top instanceof KeyBoardDialog);
        // The ids spell N-I-G-H-T and end on the find key, which submits the typed text.
        for (int id : new int[]{R.id.dialog_keyboard_numN, R.id.dialog_keyboard_numI, R.id.dialog_keyboard_numG,
                R.id.dialog_keyboard_numH, R.id.dialog_keyboard_numT, R.id.dialog_keyboard_find_tv}) {
            top.findViewById(id).performClick();
            host.runFor(50); // ButterKnife's debouncing listener takes one click per frame
        }
        assertTrue(host.runUntil(() -> count(right) == 1, 10000));
        host.runFor(200);
        assertNotNull(findText(right, "Night Train"));

        // Filter: the rows of the stored options; Series + Japan, then the find button.
        left.findViewHolderForAdapterPosition(0).itemView.requestFocus();
        // The filter rows appear and hold 4 entries once loaded; the 300 ms pause lets the find
        // button show as well.
        assertTrue(host.runUntil(() -> filters.isShown() && count(filters) == 4, 10000));
        host.runFor(300);
        View find = second.findViewById(R.id.activity_search_find_tv);
        assertTrue(find.isShown());
        // Each click climbs to the clickable row holding the option's text, so the option is
        // selected as a user would select it.
        click(filters, "Series");
        click(filters, "Japan");
        find.performClick();
        // After find, the right list shows one result again and the filter rows are hidden.
        assertTrue(host.runUntil(() -> right.isShown() && !filters.isShown() && count(right) == 1, 10000));
        host.runFor(200);
        assertNotNull(findText(right, "Spring Song"));

        // From the filter rows to a category: the rows and the find button give way to its list.
        left.findViewHolderForAdapterPosition(4).itemView.requestFocus();
        // Goes to a category, then to the filter, then back to a category. The final check is
        // therefore about leaving the filter views, not about a first visit to the category.
        assertTrue(host.runUntil(() -> count(right) == 13, 10000));
        left.findViewHolderForAdapterPosition(0).itemView.requestFocus();
        assertTrue(host.runUntil(() -> filters.isShown(), 10000));
        left.findViewHolderForAdapterPosition(4).itemView.requestFocus();
        assertTrue(host.runUntil(() -> count(right) == 13, 10000));
        host.runFor(200);
        assertTrue(right.isShown() && !filters.isShown() && !find.isShown());
    }
}
