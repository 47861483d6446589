package com.zenvaria.fairy.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvaria.backend.BackendStandIn;
import com.zenvaria.dal.http.webapi.ServerUrls;
import com.zenvaria.fairy.ui.dialog.ChoiceDialog;
import com.zenvaria.fairy.ui.dialog.CrashDialog;
import com.zenvaria.fairy.ui.dialog.ServerConfigDialog;
import com.zenvaria.fairy.ui.register.RegisterActivity;
import com.zenvaria.fairy.util.CrashLogger;
import com.zenvaria.fairy.util.DeviceIdUtils;
import com.zenvaria.testing.AppHost;
import com.zenvaria.testing.BackendApplication;
import com.zenvaria.testing.TestBackend;
import com.newsunshine.turbo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

/** The start from the launcher, the error page and its server setting, ErrorActivity, the crash and image gates. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class SplashActivityTest {

    @After
    public void stopSilentServer() throws Exception {
        if (silent != null) silent.close();
    }

    private ServerSocket silent;

    /**
     * A server that takes connections and never answers. (A closed port would make the app's failover try its
     * built-in node addresses, which no test may call.)
     */
    private String silentServerUrl() throws Exception {
        silent = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        List<java.net.Socket> held = new java.util.ArrayList<>();
        Thread t = new Thread(() -> {
            try {
                while (true) held.add(silent.accept());
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + silent.getLocalPort();
    }

    private static View findText(View v, String text) {
        return AppHost.findText(v, text, false, false);
    }

    /** The page shows the device's MAC when the device has one (Robolectric's network may report none). */
    private static void assertShowsMac(AppHost host) {
        String mac = DeviceIdUtils.getStoredAuthMac(RuntimeEnvironment.getApplication());
        if (mac != null && !mac.isEmpty()) assertTrue(host.describe(), host.shows(mac.toUpperCase(java.util.Locale.US)));
    }

    /** The view the user would press for a text: the text's nearest ancestor (or itself) that takes clicks. */
    private static View pressable(View v) {
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    private static <T extends Dialog> T topDialog(AppHost host, Class<T> type) {
        List<Dialog> ds = host.dialogs();
        return ds.isEmpty() || !type.isInstance(ds.get(ds.size() - 1)) ? null : type.cast(ds.get(ds.size() - 1));
    }

    /** The whole start runs against the stand-in, whose licence refusal routes to the activation screen. */
    @Test
    public void startEndsOnActivationWhenTheLicenceIsRefused() throws Exception {
        BackendStandIn backend = TestBackend.get();
        AppHost host = AppHost.launchLauncher();
        assertTrue(host.describe(), host.runUntil(() -> host.foreground() instanceof RegisterActivity, 20000));
        // A fresh start is in Traditional Chinese, the app's default locale (Taiwan).
        assertTrue(host.describe(), host.shows("啟用碼"));
        boolean asked = false;
        for (String r : backend.requestLog()) asked |= r.contains("/device/");
        assertTrue(backend.requestLog().toString(), asked);
    }

    /** With the server not answering, the splash times out into its error page; Retry and the server entry restart it. */
    @Test
    public void unreachableServerShowsTheErrorPageAndTheServerEntryRestartsAgainstTheTypedUrl() throws Exception {
        ServerUrls.setCustomServerBase(silentServerUrl());
        AppHost host = AppHost.launchLauncher();
        SplashActivity splash = (SplashActivity) host.foreground();
        host.runFor(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        host.runFor(200);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(host.describe(), host.shows(app.getString(R.string.splash_connect_timeout)));
        assertShowsMac(host);
        View root = splash.getWindow().getDecorView();
        assertNotNull(findText(root, app.getString(R.string.splash_btn_retry)));
        // The progress bar, fill and all, is gone from the page (it would lie across the buttons).
        assertTrue(!splash.findViewById(R.id.splash_progress_fill).isShown());

        // RIGHT, OK on "Server" -> node dialog -> its last row (custom server) -> the address entry.
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.runFor(300);
        ChoiceDialog nodes = topDialog(host, ChoiceDialog.class);
        assertNotNull(host.describe(), nodes);
        pressable(AppHost.findText(nodes.getWindow().getDecorView(), app.getString(R.string.node_custom_server), true, false)).performClick();
        host.runFor(300);
        ServerConfigDialog entry = topDialog(host, ServerConfigDialog.class);
        assertNotNull(host.describe(), entry);

        // A malformed address is refused in place; a good one is saved and the splash starts again against it.
        EditText edit = entry.findViewById(R.id.dialog_input_edit);
        edit.setText("not a url");
        entry.findViewById(R.id.dialog_input_ok).performClick();
        assertTrue(entry.isShowing());
        String standIn = TestBackend.get().baseUrl();
        edit.setText(standIn);
        entry.findViewById(R.id.dialog_input_ok).performClick();
        assertEquals(standIn, ServerUrls.getCustomServerBase());
        assertTrue(host.describe(), host.runUntil(() -> host.foreground() instanceof RegisterActivity, 20000));
    }

    /** Retry on the error page starts the splash again. */
    @Test
    public void retryOnTheErrorPageStartsTheSplashAgain() throws Exception {
        ServerUrls.setCustomServerBase(silentServerUrl());
        AppHost host = AppHost.launchLauncher();
        SplashActivity first = (SplashActivity) host.foreground();
        host.runFor(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        host.runFor(200);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);    // on Retry, which has focus
        assertTrue(host.describe(), host.runUntil(() -> host.foreground() instanceof SplashActivity && host.foreground() != first, 3000));
        assertTrue(first.isFinishing());
    }

    /** ErrorActivity shows the text of its "error" extra with the error page. */
    @Test
    public void errorActivityShowsItsTextAndTheErrorPage() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = AppHost.launch(new Intent(app, ErrorActivity.class).putExtra("error", "HttpCode not 200 ,error : 502"));
        assertTrue(host.describe(), host.shows("HttpCode not 200 ,error : 502"));
        assertTrue(host.describe(), host.shows(app.getString(R.string.splash_btn_retry)));
        assertTrue(host.describe(), host.shows(app.getString(R.string.splash_btn_server)));
        assertShowsMac(host);
    }

    /** A crash in the previous run shows CrashDialog first; dismissing it goes on with the start. */
    @Test
    public void crashOfThePreviousRunIsShownAndDismissingItGoesOn() throws Exception {
        BackendStandIn backend = TestBackend.get();
        Application app = RuntimeEnvironment.getApplication();
        CrashLogger.writeCrashReport(app, Thread.currentThread(), new IllegalStateException("boom in the last run"));
        AppHost host = AppHost.launchLauncher();
        CrashDialog crash = topDialog(host, CrashDialog.class);
        assertNotNull(host.describe(), crash);
        assertTrue(host.describe(), host.shows("boom in the last run"));
        host.runFor(1000);
        assertTrue(host.foreground() instanceof SplashActivity);
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(!crash.isShowing());
        assertTrue(host.describe(), host.runUntil(() -> host.foreground() instanceof RegisterActivity, 20000));
    }

    /** The splash image holds the next screen while it shows; a key press ends it and the next screen opens. */
    @Test
    public void splashImageHoldsTheNextScreenUntilItEnds() throws Exception {
        BackendStandIn backend = TestBackend.get();
        Application app = RuntimeEnvironment.getApplication();
        Bitmap image = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "splash_image"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppHost host = AppHost.launchLauncher();
        SplashActivity splash = (SplashActivity) host.foreground();
        // The refusal arrives while the image shows: the activation screen waits.
        host.runUntil(() -> backend.requestLog().toString().contains("/device/"), 10000);
        host.runFor(500);
        assertTrue(host.foreground() == splash);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.describe(), host.runUntil(() -> host.foreground() instanceof RegisterActivity, 5000));
        assertTrue(splash.isFinishing());
    }

    /** The routing of a failed step (showMessage) by the code the presenter hands over. */
    @Test
    public void failedStepsAreRoutedByTheirCode() throws Exception {
        // The splash's own steps get no answer, so only the routed codes act.
        ServerUrls.setCustomServerBase(silentServerUrl());
        AppHost moved = AppHost.launchLauncher();
        ((SplashActivity) moved.foreground()).showMessage("545684---moved");
        assertTrue(moved.runUntil(() -> moved.foreground() instanceof RegisterActivity, 3000));
        assertTrue(moved.foreground().getIntent().getBooleanExtra("haha", false));

        AppHost http = AppHost.launchLauncher();
        ((SplashActivity) http.foreground()).showMessage("-200---HttpCode not 200 ,error : 502");
        assertTrue(http.runUntil(() -> http.foreground() instanceof ErrorActivity, 3000));
        assertEquals("HttpCode not 200 ,error : 502", http.foreground().getIntent().getStringExtra("error"));

        AppHost mismatch = AppHost.launchLauncher();
        SplashActivity splash = (SplashActivity) mismatch.foreground();
        com.zenvaria.dal.prefs.SpUtils.getInstance().putString("dhcpRandom", "old-device-code");
        splash.showMessage("489558---DM and DC");
        View reset = splash.findViewById(R.id.resetv);
        assertEquals(View.VISIBLE, reset.getVisibility());
        reset.performClick();
        assertEquals("", com.zenvaria.dal.prefs.SpUtils.getInstance().getStringOr("dhcpRandom", ""));
        assertTrue(mismatch.foreground() == splash);
    }
}
