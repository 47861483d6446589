/*
 * Launches SettingActivity against the test backend and drives it through SettingTestSupport,
 * which finds and clicks by visible text, searching the top dialog first. The tests check that
 * each row opens its dialog. They check that line, DNS, custom-server and player choices reach
 * ApiNodeManager, ServerUrls, AppDns, SpUtils, PrefsUtils and PlayerManager. They also check that
 * bad input keeps its dialog open, that diagnostics serve a keyed log over HTTP, and that a
 * refused registration poll leads back to SplashActivity. host is set only in open(), so each test
 * calls open() before any helper that uses it.
 */
package com.zenvaria.fairy.ui.setting;

import static com.zenvaria.fairy.ui.setting.SettingTestSupport.click;
import static com.zenvaria.fairy.ui.setting.SettingTestSupport.findText;
import static com.zenvaria.fairy.ui.setting.SettingTestSupport.screen;
import static com.zenvaria.fairy.ui.setting.SettingTestSupport.topDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvaria.backend.BackendStandIn;
import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.dal.http.webapi.ApiNodeManager;
import com.zenvaria.dal.http.webapi.ServerUrls;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.dialog.AboutDialog;
import com.zenvaria.fairy.ui.dialog.AccountDialog;
import com.zenvaria.fairy.ui.dialog.ChoiceDialog;
import com.zenvaria.fairy.ui.dialog.DiagnosticDialog;
import com.zenvaria.fairy.ui.dialog.DnsInputDialog;
import com.zenvaria.fairy.ui.dialog.PlayerSettingDialog;
import com.zenvaria.fairy.ui.dialog.PlayerSettingDialog2;
import com.zenvaria.fairy.ui.dialog.ServerConfigDialog;
import com.zenvaria.fairy.util.PhoneInputServer;
import com.zenvaria.fairy.util.PrefsUtils;
import com.zenvaria.support.request.net.AppDns;
import com.zenvaria.testing.AppHost;
import com.zenvaria.testing.BackendApplication;
import com.zenvaria.testing.TestBackend;
import com.zenvaria.xplayer.PlayerManager;


import app.player.PlayerType;
import app.player.ScaleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Settings, behind a passed licence check seeded by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class SettingActivityTest {

    /**
     * Set in setUp; the tests use it for the expected custom-server base URL and the port shown on
     * the About line.
     */
    private BackendStandIn backend;
    /**
     * Null until open() runs; openRow, closeDialogs, chooseAndConfirm and the imported helpers all
     * read it.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.get();
        TestBackend.seedPassedLicence();
    }

    private void open() {
        host = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
    }

    /**
     * Clicks the group, then the row. The row must leave a dialog on top, and a failure prints
     * everything on screen.
     */
    private Dialog openRow(String group, String row) {
        click(host, group);
        click(host, row);
        Dialog d = topDialog(host);
        assertNotNull(row + " opened no dialog: " + screen(host), d);
        return d;
    }

    /**
     * Dismisses every listed dialog, then runs 100 ms so the dismissals settle before the next row
     * is opened.
     */
    private void closeDialogs() {
        for (Dialog d : host.dialogs()) d.dismiss();
        host.runFor(100);
    }

    @Test
    public void opensWithItsGroupsAndEachRowOpensItsDialog() {
        open();
        String s = screen(host);
        // The version label comes from DeviceInfo, so the check follows whatever version the build
        // reports.
        for (String t : new String[]{"Network", "Playback", "Account", "System", "Line", "DNS", "Diagnostics",
                "Version " + DeviceInfo.getInstance().getVersionName()}) {
            assertTrue(t + " missing: " + s, s.contains(t));
        }
        // Each entry is group, row label and the expected dialog class: Line and DNS share
        // ChoiceDialog, Player type and Picture size share PlayerSettingDialog2, and Start live TV
        // uses PlayerSettingDialog.
        Object[][] rows = {
                {"Network", "Line", ChoiceDialog.class}, {"Network", "DNS", ChoiceDialog.class},
                {"Network", "Diagnostics", DiagnosticDialog.class},
                {"Playback", "Player type", PlayerSettingDialog2.class}, {"Playback", "Picture size", PlayerSettingDialog2.class},
                {"Playback", "Start live TV", PlayerSettingDialog.class},
                {"Account", "Account and expiry", AccountDialog.class}, {"System", "About", AboutDialog.class}};
        for (Object[] r : rows) {
            // Compares exact classes, so a subclass of the expected dialog fails the check.
            assertEquals((String) r[1], r[2], openRow((String) r[0], (String) r[1]).getClass());
            closeDialogs();
        }
    }

    @Test
    public void nodeAndDnsChoicesApplyAndTheCustomServerIsSavedWithARestart() {
        ServerUrls.setCustomServerBase(null);
        open();
        openRow("Network", "Line");
        click(host, "Line 2");
        assertEquals(1, ApiNodeManager.getNodeMode());
        assertTrue(screen(host), host.describe().contains("toast: Network setting changed"));

        // The DNS row is opened with the remote's OK rather than through openRow, so the focus
        // check below shows that focus returns to the row that was used.
        findText(host, "DNS").requestFocus();
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.runFor(300);
        click(host, "AliDNS");
        assertEquals("ali", AppDns.get().getMode());
        assertTrue(screen(host), findText(host, "DNS").getText().toString().contains("AliDNS"));
        assertTrue("focus stays on the row used", findText(host, "DNS").isFocused());

        openRow("Network", "Line");
        click(host, "Custom server");
        assertTrue(topDialog(host) instanceof ServerConfigDialog);
        EditText edit = topDialog(host).findViewById(com.newsunshine.turbo.R.id.dialog_input_edit);
        // Types the test backend's base URL. Saving it must store it as the custom server and,
        // after 1000 ms, start SplashActivity.
        edit.setText(backend.baseUrl());
        click(host, "OK");
        assertEquals(backend.baseUrl(), ServerUrls.getCustomServerBase());
        host.runFor(1000);
        assertTrue(host.describe().contains("started SplashActivity"));
    }

    @Test
    public void aMalformedServerAddressIsRefusedInPlace() {
        open();
        openRow("Network", "Line");
        click(host, "Custom server");
        EditText edit = topDialog(host).findViewById(com.newsunshine.turbo.R.id.dialog_input_edit);
        // The field's white text is drawn on a dark ground.
        assertTrue(Color.luminance(((GradientDrawable) edit.getBackground().getCurrent()).getColor().getDefaultColor()) < 0.2f);
        // A malformed address leaves ServerConfigDialog on top with its message; the stored custom
        // server must still equal the backend's base URL.
        edit.setText("not a server");
        click(host, "OK");
        assertTrue(topDialog(host) instanceof ServerConfigDialog);
        assertTrue(screen(host), screen(host).contains("Not a valid address"));
        assertEquals(backend.baseUrl(), ServerUrls.getCustomServerBase());
    }

    // A custom DNS the resolver cannot read is refused in place
    @Test
    public void aCustomDnsThatCannotBeParsedIsRefusedInPlace() {
        open();
        openRow("Network", "DNS");
        click(host, "Custom DNS");
        EditText edit = topDialog(host).findViewById(com.newsunshine.turbo.R.id.dialog_input_edit);
        // Host:port input is refused and the DNS mode stays non-custom. A bare IPv4 address typed
        // into the same field is then stored as the custom DNS.
        edit.setText("223.5.5.5:53");
        click(host, "OK");
        assertTrue(topDialog(host) instanceof DnsInputDialog);
        assertTrue(screen(host), screen(host).contains("Not a DNS address"));
        assertFalse(AppDns.MODE_CUSTOM.equals(AppDns.get().getMode()));
        edit.setText("192.168.1.1");
        click(host, "OK");
        assertEquals("192.168.1.1", AppDns.get().getCustom());
    }

    @Test
    public void choosingALineWhileACustomServerIsSetClearsItAndRestarts() {
        open();
        openRow("Network", "Line");
        // "Automatic" must clear the custom server, set node mode -1, show the restart toast and
        // start SplashActivity within 1000 ms.
        click(host, "Automatic");
        assertFalse(ServerUrls.hasCustomServer());
        assertEquals(-1, ApiNodeManager.getNodeMode());
        host.runFor(1000);
        String d = host.describe();
        assertTrue(d, d.contains("toast: Server saved, restarting") && d.contains("started SplashActivity"));
    }

    @Test
    public void aboutShowsVersionDeviceAndNetwork() {
        open();
        openRow("System", "About");
        String s = screen(host);
        assertTrue(s, s.contains("Version " + DeviceInfo.getInstance().getVersionName()));
        assertTrue(s, s.contains("Model | " + AboutDialog.getDeviceName()));
        assertTrue(s, s.contains("Network | " + AboutDialog.getNetworkLabel(RuntimeEnvironment.getApplication())));
        // The Line entry pairs the loopback host with the port of the backend the test runs
        // against.
        assertTrue(s, s.contains("Line | 127.0.0.1:" + backend.port()));
        assertTrue(s, s.contains("Device code | test-access-token"));
    }

    /** Focus on an option (which selects it), the remote's RIGHT to OK (passing no other option), OK. */
    private void chooseAndConfirm(String option) {
        findText(host, option).requestFocus();
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The focused view of the top dialog must be the OK view after a single RIGHT, so no other
        // option got focus and changed the selection.
        assertEquals(com.newsunshine.turbo.R.id.dialog_language_ok_ftv, host.dialogs().get(host.dialogs().size() - 1).getCurrentFocus().getId());
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.runFor(100);
    }

    @Test
    public void playerSettingsAreSavedAndAppliedToTheNextPlayback() {
        open();
        openRow("Playback", "Start live TV");
        chooseAndConfirm("Yes");
        // The default passed is false, so only a stored true passes.
        assertTrue(PrefsUtils.getBoolean("jump_to_live", false, RuntimeEnvironment.getApplication()));

        openRow("Playback", "Player type");
        chooseAndConfirm("Software decoding");
        // The choice is stored as the enum's ordinal under "playerType" and is also applied as the
        // first player type in PlayerManager's options.
        assertEquals(PlayerType.IJK_PLAYER_SOFT.ordinal(), SpUtils.getInstance().getInt("playerType"));
        assertEquals(PlayerType.IJK_PLAYER_SOFT, PlayerManager.getInstance().getOptions().getPlayerTypes()[0]);
        // Opening the dialog again and dismissing it without confirming must leave the stored
        // ordinal unchanged.
        openRow("Playback", "Player type");
        closeDialogs();
        assertEquals("reopened, the choice stays", PlayerType.IJK_PLAYER_SOFT.ordinal(), SpUtils.getInstance().getInt("playerType"));

        openRow("Playback", "Picture size");
        chooseAndConfirm("Full screen");
        // "Full screen" is stored as 2 under "playerSize" and applied as ScaleMode.STRETCH.
        assertEquals(2, SpUtils.getInstance().getInt("playerSize"));
        assertEquals(ScaleMode.STRETCH, PlayerManager.getInstance().getOptions().getScaleType());
    }

    @Test
    public void diagnosticsRunTheChecksAndServeTheLogToAPhone() throws Exception {
        open();
        openRow("Network", "Diagnostics");
        click(host, "Test network");
        // The checks make real network attempts, so the wait allows up to 60000 ms for "Test
        // finished" to appear.
        assertTrue(screen(host), host.runUntil(() -> findText(host, "Test finished") != null, 60000));
        String s = screen(host);
        assertTrue(s, s.contains("127.0.0.1:9906"));

        // The result depends on whether this machine has a LAN address: without one the dialog
        // shows a notice instead of the QR code, and the HTTP checks are skipped.
        if (PhoneInputServer.getLocalIp() == null) {
            // This machine has no LAN address now: the dialog says so instead of showing the QR.
            assertTrue(s, s.contains("No local network: the log cannot be shared"));
            return;
        }
        TextView url = findText(host, "http://");
        assertNotNull(s, url);
        String page = get(url.getText().toString());
        // Pulls the keyed log link out of the page: href="/log.qtlog?k=xyz" yields
        // "/log.qtlog?k=xyz", which is then resolved against the page's URL.
        Matcher m = Pattern.compile("href=\"(/log\\.qtlog\\?k=[^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        URL base = new URL(url.getText().toString());
        byte[] log = getBytes(new URL(base, m.group(1)).toString());
        assertTrue(log.length > 0);
        // The same path without the k parameter must answer 403.
        assertEquals(403, status(new URL(base, "/log.qtlog").toString()));
    }

    @Test
    public void aRefusedRegistrationPollStopsTheLicenceAndStartsOver() {
        open();
        ((SettingActivity) host.foreground()).presenter.startRegisterPolling();
        // Waits up to 25000 ms for the refused poll to turn the stored "isok" flag false, then
        // lets the toast and the restart run.
        assertTrue(host.runUntil(() -> !SpUtils.getInstance().getBoolean("isok"), 25000));
        host.runFor(300);
        String d = host.describe();
        assertTrue(d, d.contains("toast: 设备尚未激活"));
        assertTrue(d, d.contains("started SplashActivity"));
    }

    /**
     * Decodes the body as UTF-8, the charset the page text is read in.
     */
    private static String get(String url) throws Exception {
        return new String(getBytes(url), StandardCharsets.UTF_8);
    }

    /**
     * HttpURLConnection's getInputStream throws an IOException on an error status, so this helper
     * suits only URLs expected to succeed; status() is for the rest.
     */
    private static byte[] getBytes(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Reads only the response code, so a 403 can be asserted without the exception that reading
     * the body would raise.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }
}
