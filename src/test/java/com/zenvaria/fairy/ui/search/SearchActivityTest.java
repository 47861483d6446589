/*
 * Drives the search screen end to end against the test backend. It waits for the six-item popular
 * list, types NIGHT on the on-screen keyboard, and posts a query to the phone URL the activity
 * last offered, as a phone would. It then opens the single result with the remote's keys. Results
 * arrive asynchronously, so every step waits on the grid's item count and the text on screen
 * rather than checking at once.
 */
package com.zenvaria.fairy.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvaria.fairy.ui.detail.DetailActivity;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Search with the on-screen keyboard and from a phone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class SearchActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test and before any launch, so the seeded licence state is already in place
     * when the activity starts.
     */
    @Before
    public void seedPassedLicence() {
        TestBackend.seedPassedLicence();
    }

    /**
     * Fixes AppHost.findText's two flags to true, false, the same pair SecondActivityTest uses;
     * the Dynasty check further down passes false, true instead.
     */
    private static View findText(View v, String text) {
        return AppHost.findText(v, text, true, false);
    }

    @Test
    public void hotListThenTypedLettersSearchByNameAndAPhoneCanTypeAndTheRemoteOpensAResult() throws Exception {
        AppHost host = AppHost.launch(new Intent(app, SearchActivity.class));
        SearchActivity search = (SearchActivity) host.foreground();
        RecyclerView grid = search.findViewById(R.id.search2_grid);
        // Typing waits for the full list of 6 and the "Popular" heading, so the letters cannot
        // race the first load.
        assertTrue(host.runUntil(() -> grid.getAdapter().getItemCount() == 6 && host.shows("Popular"), 15000));

        // Each letter is found by its visible text inside the keyboard view only; a missing key
        // fails with that letter as the message.
        for (String key : new String[]{"N", "I", "G", "H", "T"}) {
            View v = findText(search.findViewById(R.id.search2_keyboard), key);
            assertNotNull(key, v);
            v.performClick();
        }
        assertEquals("NIGHT", ((EditText) search.findViewById(R.id.search2_input)).getText().toString());
        assertTrue(host.runUntil(() -> grid.getAdapter().getItemCount() == 1 && host.shows("Night Train"), 10000));

        // lastPhoneUrl is a private field of the activity, read by reflection.
        String url = ReflectionHelpers.getField(search, "lastPhoneUrl");
        // The QR code on the TV shows the phone page on the LAN address.
        assertTrue(url, url.startsWith("http://10.0.2.15:"));
        // The phone page URL carries its key after "/?k="; swapping in "/q?k=" hits the query path
        // with the same key, so "…:port/?k=abc" becomes "…:port/q?k=abc".
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace("/?k=", "/q?k=")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        try (OutputStream out = c.getOutputStream()) {
            out.write("q=Dynasty".getBytes(StandardCharsets.UTF_8));
        }
        // A 200 only shows the request was accepted; the wait that follows checks that the
        // activity put the text in the field and filtered the grid to one match.
        assertEquals(200, c.getResponseCode());
        assertTrue(host.runUntil(() -> "Dynasty".equals(((EditText) search.findViewById(R.id.search2_input)).getText().toString())
                && AppHost.findText(grid, "Dynasty", false, true) != null && grid.getAdapter().getItemCount() == 1, 10000));

        // RIGHT from the last key of a keyboard row focuses the first result; OK opens it.
        findText(search.findViewById(R.id.search2_keyboard), "F").requestFocus();
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(host.runUntil(grid::hasFocus, 2000));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.describe(), host.runUntil(() -> host.foreground() instanceof DetailActivity, 5000));
        // The opened DetailActivity must carry id 2003 in its "id" extra; the default 0 would mean
        // the extra is absent.
        assertEquals(2003, host.foreground().getIntent().getIntExtra("id", 0));
    }
}
