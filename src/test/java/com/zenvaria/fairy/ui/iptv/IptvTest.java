/*
 * Drives the IPTV screens under Robolectric against playlists and media served by the test
 * backend, checking source entry, phone upload, channel playback, zapping, favourites, settings
 * and multicast proxying. Before each test a passed licence is seeded, then the test usually
 * stores a source through IptvManager, launches IptvPlayActivity or MainActivity through AppHost
 * and polls with runUntil until the expected player URL, text or stored value appears. The helpers
 * at the end find views by text or type, climb to a clickable ancestor, read the player
 * controller's URL and state, decode the shown QR bitmap with ZXing, and call the phone-upload
 * endpoints over plain HttpURLConnection.
 */
package com.zenvaria.fairy.ui.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenvaria.backend.BackendStandIn;
import com.zenvaria.fairy.ui.main.HomeStyleHelper;
import com.zenvaria.fairy.ui.main.MainActivity;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.player.PlayerState;
import app.player.PlayerType;

/** IPTV sources, phone upload and playback, against playlists served by the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class IptvTest {

    /**
     * Supplied by TestBackend.get(); its baseUrl() roots every playlist and media address, and its
     * requestLog() shows which URLs the player asked for.
     */
    private BackendStandIn backend;
    private Application app;

    /**
     * Runs before each test; the licence is seeded before any activity is launched, so every
     * screen opened later sees it already passed.
     */
    @Before
    public void setUp() throws Exception {
        backend = TestBackend.get();
        TestBackend.seedPassedLicence();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the full address of a named playlist, e.g. "channels.m3u" becomes baseUrl() +
     * "/playlists/channels.m3u".
     */
    private String playlist(String name) {
        return backend.baseUrl() + "/playlists/" + name;
    }

    /**
     * Launches the player with no extras, so it plays whatever source IptvManager holds at that
     * moment.
     */
    private AppHost watch() {
        return AppHost.launch(new Intent(app, IptvPlayActivity.class));
    }

    // ------------------------------------------------------------------ tests

    /** An M3U address is tested (count comes back), a failing one shows the error, Save stores it, Clear empties it. */
    @Test
    public void sourcesAreTestedSavedAndCleared() {
        AppHost host = watch();
        // A one-element array lets the dialog's callback lambda record the URL it receives; it
        // stays null until the callback fires.
        final String[] changed = {null};
        IptvSourceDialog dialog = new IptvSourceDialog(host.foreground(), url -> changed[0] = url);
        dialog.show();
        host.runFor(200);
        // The dialog is expected to hold three text fields; the first is the M3U address used
        // throughout this test.
        List<EditText> inputs = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals(3, inputs.size());

        inputs.get(0).setText(playlist("none.m3u"));
        click(dialog, app.getString(R.string.iptv_url_test));
        // The expected failure text nests the HTTP error string, formatted with "404", inside the
        // M3U failure message, since the backend serves no none.m3u.
        String failed = app.getString(R.string.iptv_src_m3u_fail, app.getString(R.string.iptv_err_http, "404"));
        assertTrue(host.describe(), host.runUntil(() -> host.visibleTexts().contains(failed), 10000));

        inputs.get(0).setText(playlist("channels.m3u"));
        click(dialog, app.getString(R.string.iptv_url_test));
        // The success text is formatted with 5 and 4 for channels.m3u; testing alone must store
        // nothing, which the empty getM3uUrl check right after confirms.
        String ok = app.getString(R.string.iptv_src_m3u_ok, 5, 4);
        assertTrue(host.describe(), host.runUntil(() -> host.visibleTexts().contains(ok), 10000));
        assertEquals("", IptvManager.getM3uUrl(app));

        // Only Save closes the dialog, stores the address and hands it to the callback.
        click(dialog, app.getString(R.string.iptv_url_save));
        host.runFor(200);
        assertFalse(dialog.isShowing());
        assertEquals(playlist("channels.m3u"), IptvManager.getM3uUrl(app));
        assertEquals(playlist("channels.m3u"), changed[0]);

        // A fresh dialog loads the saved address back into its first field; Clear empties the
        // field and shows the cleared message, but the empty address reaches IptvManager only on
        // the following Save.
        IptvSourceDialog again = new IptvSourceDialog(host.foreground(), url -> changed[0] = url);
        again.show();
        host.runFor(200);
        assertEquals(playlist("channels.m3u"), find(again.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
        click(again, app.getString(R.string.iptv_url_clear));
        assertTrue(host.visibleTexts().contains(app.getString(R.string.iptv_src_cleared)));
        assertEquals("", find(again.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
        click(again, app.getString(R.string.iptv_url_save));
        host.runFor(200);
        assertEquals("", IptvManager.getM3uUrl(app));
    }

    /** From the home screen's source tile, Clear and Save leave no source, so no player is opened. */
    @Test
    public void clearingTheSourceOnTheHomeScreenOpensNoPlayer() {
        IptvManager.setM3uUrl(app, playlist("channels.m3u"));
        HomeStyleHelper.markStyleAsked(app);
        AppHost host = AppHost.launch(new Intent(app, MainActivity.class));
        String tile = app.getString(R.string.home_entry_iptv_source);
        // The source tile is polled for by text in the decor view for up to 10 s, since the home
        // screen fills in after launch.
        assertTrue(host.describe(), host.runUntil(() -> findText(host.foreground().getWindow().getDecorView(), tile) != null, 10000));
        clickText(host.foreground(), tile);
        host.runFor(300);
        // top(host) takes the newest dialog, which here is the source dialog the tile click
        // opened.
        click(top(host), app.getString(R.string.iptv_url_clear));
        click(top(host), app.getString(R.string.iptv_url_save));
        host.runFor(500);
        assertEquals("", IptvManager.getM3uUrl(app));
        // With no source left, MainActivity stays in front, showing no player activity was
        // started.
        assertTrue(host.describe(), host.foreground() instanceof MainActivity);
    }

    /** The QR points at the phone page; a playlist file and an address posted from it become the sources. */
    @Test
    public void playlistsPostedFromAPhoneBecomeTheSource() throws Exception {
        AppHost host = watch();
        IptvSourceDialog dialog = new IptvSourceDialog(host.foreground(), null);
        dialog.show();
        host.runFor(200);
        String url = qr(dialog.getWindow().getDecorView());
        String token = url.substring(url.indexOf("k=") + 2);
        String base = url.substring(0, url.indexOf("/?"));
        // The phone page must point its upload at /up with the same token.
        String page = http("GET", url, null);
        assertTrue(page, page.contains("/up?k=" + token));

        // The playlist file is fetched and posted raw; seqOf checks the reply has "ok":true and
        // extracts its seq, which result then uses to poll /r for this upload's outcome.
        byte[] file = http("GET", playlist("channels.m3u"), null).getBytes("UTF-8");
        String seq = seqOf(http("POST", base + "/up?k=" + token + "&kind=m3u", file));
        String saved = app.getString(R.string.iptv_src_saved_m3u, 5, 4);
        assertTrue(host.runUntil(() -> result(base, token, seq).contains(saved), 10000));
        // A file upload stores IptvManager.LOCAL_M3U rather than an address, and the screen shows
        // the local-source text formatted with 5.
        assertEquals(IptvManager.LOCAL_M3U, IptvManager.getM3uUrl(app));
        assertTrue(host.visibleTexts().contains(app.getString(R.string.iptv_src_local, 5)));

        // kind=mc_url posts an address as the body; it ends up as the stored multicast list URL.
        String seq2 = seqOf(http("POST", base + "/up?k=" + token + "&kind=mc_url", playlist("multicast.txt").getBytes("UTF-8")));
        String savedMc = app.getString(R.string.iptv_src_saved_mc, 3);
        assertTrue(host.runUntil(() -> result(base, token, seq2).contains(savedMc), 10000));
        assertEquals(playlist("multicast.txt"), IptvManager.getMcUrl(app));

        // A body with no channels is reported as an empty-upload failure and leaves the earlier
        // LOCAL_M3U source in place.
        String seq3 = seqOf(http("POST", base + "/up?k=" + token + "&kind=m3u", "no channels here".getBytes("UTF-8")));
        String empty = app.getString(R.string.iptv_src_m3u_fail, app.getString(R.string.iptv_src_upload_empty));
        assertTrue(host.runUntil(() -> result(base, token, seq3).contains(empty), 10000));
        assertEquals(IptvManager.LOCAL_M3U, IptvManager.getM3uUrl(app));
    }

    /** The first (then the last) channel plays; the side panel lists groups and channels; choosing one plays it. */
    @Test
    public void watchesTheLastOrFirstChannelAndPicksFromThePanel() {
        IptvManager.setM3uUrl(app, playlist("channels.m3u"));
        AppHost host = watch();
        // Playback starts on the channel whose URL ends in "iptv=1", and its name City News is on
        // screen.
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "iptv=1"), 15000));
        assertTrue(host.describe(), host.visibleTexts().contains("City News"));

        // OK opens the side panel, which shows group names, a bracketed count for the selected
        // group, and that group's channels.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.runFor(300);
        List<String> texts = host.visibleTexts();
        assertTrue(texts.toString(), texts.contains("News (2)"));
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Sports", "Movies", "Kids", "World Report")));

        // Clicking a group switches the count header to it; clicking a channel in it plays that
        // channel.
        clickText(host.foreground(), "Movies");
        host.runFor(300);
        assertTrue(host.visibleTexts().contains("Movies (1)"));
        clickText(host.foreground(), "Film Classics");
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "iptv=4"), 15000));

        // After the activity is finished and launched again, playback resumes on the last chosen
        // channel (iptv=4), not the first.
        host.foreground().finish();
        host.runFor(200);
        AppHost again = watch();
        assertTrue(again.describe(), again.runUntil(() -> playing(again, "iptv=4"), 15000));
    }

    /** Up/down zap, digits pick a channel after the pause (an unknown one is reported), left/right switch lines. */
    @Test
    public void zapsByKeysNumbersAndLines() {
        IptvManager.setM3uUrl(app, playlist("channels.m3u"));
        AppHost host = watch();
        assertTrue(host.runUntil(() -> playing(host, "iptv=1"), 15000));
        // DOWN moves to the next channel, RIGHT switches to another line of the same channel,
        // whose label is formatted with 2 and 2.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "iptv=2"), 15000));
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "iptv=2b"), 15000));
        assertTrue(host.describe(), host.visibleTexts().toString().contains(app.getString(R.string.iptv_source, 2, 2)));
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(host.runUntil(() -> playing(host, "iptv=1"), 15000));

        // A digit shows at once but the channel plays only after the entry pause, hence the
        // polling; two nines name a number with no channel, looked for in describe() rather than
        // visibleTexts().
        host.key(KeyEvent.KEYCODE_5);
        assertTrue(host.visibleTexts().contains("5"));
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "iptv=5"), 15000));

        host.key(KeyEvent.KEYCODE_9);
        host.key(KeyEvent.KEYCODE_9);
        assertTrue(host.runUntil(() -> host.describe().contains(app.getString(R.string.iptv_no_number, 99)), 5000));
    }

    /** A long press adds the channel to the favourites group (and again removes it). */
    @Test
    public void longPressFavouritesAChannel() {
        IptvManager.setM3uUrl(app, playlist("channels.m3u"));
        AppHost host = watch();
        assertTrue(host.runUntil(() -> playing(host, "iptv=1"), 15000));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.runFor(300);
        // Before any long press the favourites group is absent from the panel.
        assertFalse(host.visibleTexts().contains(app.getString(R.string.iptv_fav_group)));

        // rowOf climbs from the text to its clickable row so the long press reaches the row; the
        // stored favourite is the channel's media URL, not its name.
        rowOf(host.foreground(), "World Report").performLongClick();
        host.runFor(300);
        assertTrue(IptvManager.getFavorites(app).contains(backend.baseUrl() + "/media/clip.mp4?iptv=2"));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains(app.getString(R.string.iptv_fav_group)));
        clickText(host.foreground(), app.getString(R.string.iptv_fav_group));
        host.runFor(300);
        assertTrue(host.visibleTexts().contains(app.getString(R.string.iptv_fav_group) + " (1)"));

        // A second long press on the same row removes it, leaving no favourites.
        rowOf(host.foreground(), "World Report").performLongClick();
        host.runFor(300);
        assertTrue(IptvManager.getFavorites(app).isEmpty());
    }

    /** MENU opens the settings; aspect and decoder are stored and applied, refresh reloads the list. */
    @Test
    public void menuSettingsChangeAspectDecoderAndRefresh() {
        IptvManager.setM3uUrl(app, playlist("channels.m3u"));
        AppHost host = watch();
        assertTrue(host.runUntil(() -> playing(host, "iptv=1"), 15000));

        // MENU opens the settings dialog; each choice opens a further dialog, which top(host)
        // addresses.
        host.key(KeyEvent.KEYCODE_MENU);
        host.runFor(200);
        assertTrue(host.visibleTexts().contains(app.getString(R.string.iptv_settings_title)));
        clickText(top(host), app.getString(R.string.iptv_settings_aspect));
        host.runFor(200);
        clickText(top(host), app.getString(R.string.dialog_player_size_full));
        host.runFor(200);
        assertEquals(2, IptvManager.getAspect(app));

        host.key(KeyEvent.KEYCODE_MENU);
        host.runFor(200);
        clickText(top(host), app.getString(R.string.iptv_settings_decoder));
        host.runFor(200);
        clickText(top(host), app.getString(R.string.dialog_player_type_system));
        // The decoder is stored as the PlayerType ordinal, and the player must come back playing
        // iptv=1 with the system player type.
        assertEquals(PlayerType.SYSTEM_PLAYER.ordinal(), IptvManager.getDecoder(app));
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "iptv=1")
                && player(host).getPlayerType() == PlayerType.SYSTEM_PLAYER, 15000));

        host.key(KeyEvent.KEYCODE_MENU);
        host.runFor(200);
        clickText(top(host), app.getString(R.string.iptv_settings_refresh));
        // Refresh reloads the list and reports it with the refreshed text formatted with 5, looked
        // for in describe().
        assertTrue(host.runUntil(() -> host.describe().contains(app.getString(R.string.iptv_refreshed, 5)), 10000));
    }

    /** With a udpxy proxy, each multicast address is played through the proxy's URL. */
    @Test
    public void multicastGoesThroughTheUdpxyProxy() {
        IptvManager.setMcUrl(app, playlist("multicast.txt"));
        // The proxy address is normalized before storing; each expected player URL is the proxy's
        // http base plus "/udp/" or "/rtp/" and the group address from multicast.txt, stepping
        // with DOWN.
        IptvManager.setUdpxy(app, IptvStreamProbe.normalizeProxyAddress("127.0.0.1:4022/"));
        AppHost host = watch();
        assertTrue(host.describe(), host.runUntil(() -> player(host) != null
                && "http://127.0.0.1:4022/udp/239.1.1.1:5000".equals(player(host).getVideoUrl()), 15000));
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.runUntil(() -> "http://127.0.0.1:4022/rtp/239.1.1.2:5000".equals(player(host).getVideoUrl()), 15000));
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.runUntil(() -> "http://127.0.0.1:4022/udp/239.1.1.3:5000".equals(player(host).getVideoUrl()), 15000));
    }

    /** A dead line is left for the channel's next line; the panel then counts the channel's lines. */
    @Test
    public void aDeadLineFallsBackToTheNextLine() {
        IptvManager.setM3uUrl(app, playlist("channels.m3u"));
        AppHost host = AppHost.launch(new Intent(app, IptvPlayActivity.class)
                .putExtra(IptvPlayActivity.EXTRA_KEY, backend.baseUrl() + "/media/missing.mp4"));
        assertTrue(host.describe(), host.runUntil(() -> playing(host, "iptv=3"), 20000));
        boolean triedDead = false;
        for (String r : backend.requestLog()) triedDead |= r.contains("/media/missing.mp4");
        assertTrue(triedDead);
        assertTrue(host.describe(), host.visibleTexts().toString().contains(app.getString(R.string.iptv_source, 2, 2)));
    }

    /** A multicast address without a port finds no data; the probe's thread goes on. */
    @Test
    public void aMulticastAddressWithoutAPortProbesAsNoData() {
        IptvStreamProbe.ProbeResult result = IptvStreamProbe.probeStream(app, "rtp://239.1.1.1", "", 500);
        assertFalse(result.reachable);
        assertEquals("nodata", result.error);
    }

    // ------------------------------------------------------------------ helpers

    private static IptvPlayerController player(AppHost host) {
        Activity a = host.foreground();
        // Searches the foreground's view tree for IptvPlayerController; no foreground activity or
        // no controller yields null.
        List<IptvPlayerController> p = a == null ? new ArrayList<>() : find(a.getWindow().getDecorView(), IptvPlayerController.class);
        return p.isEmpty() ? null : p.get(0);
    }

    private static boolean playing(AppHost host, String urlPart) {
        IptvPlayerController p = player(host);
        // True only when the URL ends with urlPart and the state is one of the two playing states;
        // every other state counts as not playing yet.
        if (p == null || p.getVideoUrl() == null || !p.getVideoUrl().endsWith(urlPart)) return false;
        PlayerState s = p.getPlayerState();
        return s == PlayerState.PLAYER_STATE_PLAYING_CLEAR || s == PlayerState.PLAYER_STATE_PLAYING_SHOW;
    }

    private static Dialog top(AppHost host) {
        List<Dialog> d = host.dialogs();
        // The last dialog in the list is taken as the topmost; with no dialog shown this throws an
        // index error.
        return d.get(d.size() - 1);
    }

    private static void click(Dialog dialog, String text) {
        // Clicks the view holding the text itself, unlike clickText, which first climbs to a
        // clickable ancestor.
        View v = findText(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
    }

    private static void clickText(Dialog dialog, String text) {
        clickable(findText(dialog.getWindow().getDecorView(), text), text).performClick();
    }

    private static void clickText(Activity a, String text) {
        clickable(findText(a.getWindow().getDecorView(), text), text).performClick();
    }

    private static View rowOf(Activity a, String text) {
        return clickable(findText(a.getWindow().getDecorView(), text), text);
    }

    private static View clickable(View v, String text) {
        // Asserts first so a missing text fails with the text as its message; the walk stops at
        // the first clickable view or at the root, which is returned even if not clickable.
        assertNotNull(text, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    private static View findText(View v, String text) {
        return AppHost.findText(v, text, true, true);
    }

    private static <T> List<T> find(View v, Class<T> type) {
        // Depth-first walk collecting every view of the type, the root first and then children in
        // order.
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    private static String qr(View root) throws Exception {
        // Decodes the first ImageView whose drawable is a BitmapDrawable: pixels copied into a
        // width×height int array, then luminance source, binarizer and QRCodeReader; no such view
        // fails the test.
        for (ImageView iv : find(root, ImageView.class)) {
            if (!(iv.getDrawable() instanceof BitmapDrawable)) continue;
            Bitmap bmp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            int[] px = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
        }
        throw new AssertionError("no QR code shown");
    }

    private static String seqOf(String json) {
        assertTrue(json, json.contains("\"ok\":true"));
        // Keeps only the digits after "seq":, e.g. {"ok":true,"seq":7} gives "7"; with no seq the
        // whole reply comes back unchanged.
        return json.replaceAll(".*\"seq\":(\\d+).*", "$1");
    }

    private static String result(String base, String token, String seq) {
        // Any failure returns "" so runUntil keeps polling until the result text appears.
        try {
            return http("GET", base + "/r?k=" + token + "&seq=" + seq, null);
        } catch (Exception e) {
            return "";
        }
    }

    private static String http(String method, String url, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(3000);
        c.setReadTimeout(5000);
        // A byte[] body is sent as is, any other object as its UTF-8 toString; a null body sends
        // nothing.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8"));
            }
        }
        // Codes 400 and above are read from the error stream, so a 404 reply comes back as text
        // instead of throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reading stops once read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }
}
