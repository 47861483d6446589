package com.zenvaria.fairy.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenvaria.backend.BackendStandIn;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.dialog.ExitDialog;
import com.zenvaria.fairy.ui.splash.SplashActivity;
import com.zenvaria.fairy.util.FastClickUtil;
import com.zenvaria.fairy.zxing.android.CaptureActivity;
import com.zenvaria.support.request.util.ErrorConstants;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The activation screen against the stand-in, whose licence endpoints always refuse. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class RegisterActivityTest {

    private BackendStandIn backend;
    private Application app;

    @Before
    public void setUp() {
        backend = TestBackend.get();
        app = RuntimeEnvironment.getApplication();
        // A fresh process: the app keeps the time of the last press in statics, and butterknife its click gate,
        // which Robolectric carries over from the test before.
        ReflectionHelpers.setStaticField(FastClickUtil.class, "lastClickTime", -60_000L);
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Presses a view as a user does: one press, then the screen runs for a moment (longer than a double press). */
    private static void press(AppHost host, View v) {
        v.performClick();
        host.runFor(400);
    }

    private AppHost open(Intent extras) {
        Intent intent = new Intent(app, RegisterActivity.class);
        if (extras != null) intent.putExtras(extras);
        return AppHost.launch(intent);
    }

    private boolean asked(String path) {
        for (String r : backend.requestLog()) if (r.contains(path)) return true;
        return false;
    }

    /** What the screen shows for the stand-in's refusal (the app's text for code 234234). */
    private String refusal() {
        return ErrorConstants.getMessageByCode(BackendStandIn.NOT_ACTIVATED);
    }

    private static View findText(View v, String text) {
        return AppHost.findText(v, text, false, false);
    }

    private static ImageView findImage(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) return (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView f = findImage(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String numText(Activity a) {
        return ((TextView) a.findViewById(R.id.activity_register_num_tv)).getText().toString();
    }

    /** A code typed with the remote's digits and the keypad is sent; the refusal is shown; an empty code sends nothing. */
    @Test
    public void activationCodeIsSentAndTheRefusalShown() {
        AppHost host = open(null);
        Activity screen = host.foreground();
        press(host, screen.findViewById(R.id.activity_register_num_ok));
        host.runFor(500);
        assertFalse(asked("/device/authDevice"));
        // From the "Activation code" tab, DOWN leads straight to the keypad, still in code mode
        for (int k : new int[]{KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT}) host.key(k);
        assertTrue(screen.findViewById(R.id.register2_tab_code).isFocused());
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(screen.findViewById(R.id.activity_register_num_1).isFocused());

        host.key(KeyEvent.KEYCODE_1);
        host.key(KeyEvent.KEYCODE_2);
        press(host, screen.findViewById(R.id.activity_register_num_3));
        press(host, screen.findViewById(R.id.activity_register_num_4));
        assertEquals("1234", numText(screen));
        press(host, screen.findViewById(R.id.activity_register_num_ok));
        assertTrue(host.runUntil(() -> asked("/device/authDevice"), 10000));
        assertTrue(backend.requestLog().toString(), backend.requestLog().toString().contains("1234"));
        assertTrue(host.runUntil(() -> toast().contains(refusal()), 10000));
        assertTrue(host.foreground() == screen);
    }

    /** The phone page is served at the address of the screen's QR; a code posted from it arrives as typed input. */
    @Test
    public void phonePageIsServedAndAPostedCodeArrivesAsInput() throws Exception {
        AppHost host = open(null);
        Activity screen = host.foreground();
        ImageView qr = findImage(screen.findViewById(R.id.register2_left));
        assertNotNull("no QR on the screen", qr);
        Bitmap bmp = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
        assertTrue(url, url.matches("http://[0-9.]+:\\d+/\\?k=\\w+"));
        String token = url.substring(url.indexOf("k=") + 2);
        // The server listens on every interface; the test reaches it on loopback at the QR's port.
        String base = "http://127.0.0.1:" + url.replaceAll("http://[0-9.]+:(\\d+)/.*", "$1");

        String page = http("GET", base + "/?k=" + token, null);
        assertTrue(page, page.contains("/up?k=" + token));
        host.runFor(200);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().toString().contains(app.getString(R.string.register_phone_connected)));

        String sent = http("POST", base + "/up?k=" + token + "&kind=code", "8765 4321");
        assertTrue(sent, sent.contains("\"ok\":true"));
        assertTrue(host.runUntil(() -> "87654321".equals(numText(screen)), 5000));
        assertTrue(host.runUntil(() -> asked("/device/authDevice"), 10000));
        String seq = sent.replaceAll(".*\"seq\":(\\d+).*", "$1");
        assertTrue(host.runUntil(() -> {
            try {
                return http("GET", base + "/r?k=" + token + "&seq=" + seq, null).contains("\"state\":\"fail\"");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    /** Quick login is offered when the pref says so; its check and the login itself are both refused. */
    @Test
    public void quickLoginIsRefused() {
        SpUtils.getInstance().putBoolean("quick_Login", true);
        // Created without running the main looper, so the screen is as the user first sees it.
        ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class).create().start().resume();
        RegisterActivity screen = c.get();
        View quick = screen.findViewById(R.id.activity_quick_login);
        assertEquals(View.VISIBLE, quick.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_number_ley).getVisibility());
        quick.performClick();
        assertTrue(AppHost.until(() -> asked("/device/isQuicklyAuth") && asked("/device/getRecentAuth"), 10000));
        assertTrue(AppHost.until(() -> quick.getVisibility() == View.GONE, 5000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_number_ley).getVisibility());
        assertFalse(SpUtils.getInstance().getBooleanOr("quick_Login", true));
        assertTrue(AppHost.until(() -> toast().contains(refusal()), 5000));
        assertFalse(screen.isFinishing());
    }

    /** Started in moved mode, the take-back is refused and MovedDeviceDialog shows the failure. */
    @Test
    public void takeBackIsRefusedInTheMovedDeviceDialog() {
        Intent extras = new Intent().putExtra("haha", true);
        AppHost host = open(extras);
        host.runFor(200);
        List<Dialog> dialogs = host.dialogs();
        assertTrue(host.describe(), !dialogs.isEmpty() && dialogs.get(dialogs.size() - 1) instanceof MovedDeviceDialog);
        Dialog moved = dialogs.get(dialogs.size() - 1);
        View takeBack = AppHost.findText(moved.getWindow().getDecorView(), app.getString(R.string.moved_take_back), true, false);
        ((View) takeBack.getParent()).performClick();
        ((View) takeBack.getParent()).performClick();
        assertTrue(host.runUntil(() -> asked("/device/changeBack"), 10000));
        String failed = app.getString(R.string.moved_failed, "");
        assertTrue(host.runUntil(() -> findText(moved.getWindow().getDecorView(), failed.trim()) != null, 10000));
        assertTrue(moved.isShowing());
    }

    /** The 6-digit verify code and a scanned change code are both refused and shown. */
    @Test
    public void verifyCodeAndChangeDeviceAreRefused() {
        AppHost host = open(null);
        Activity screen = host.foreground();
        press(host, screen.findViewById(R.id.register2_tab_verify));
        for (int k : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3}) host.key(k);
        press(host, screen.findViewById(R.id.activity_register_num_ok));
        assertEquals(app.getString(R.string.register3_need_6), toast());
        assertFalse(asked("/device/changeResultByCode"));
        for (int k : new int[]{KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6}) host.key(k);
        press(host, screen.findViewById(R.id.activity_register_num_ok));
        assertTrue(host.runUntil(() -> asked("/device/changeResultByCode"), 10000));
        assertTrue(host.runUntil(() -> toast().contains(refusal()), 10000));
        ShadowToast.reset();

        // The scanner (a camera stand-in) hands back what it read from the other device's QR.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ((RegisterActivity) screen).openScanner();
        Intent scanned = new Intent().putExtra("codedContent", "http://127.0.0.1/user/login?changeCode=778899&ts=1700000000");
        shadowOf(screen).receiveResult(new Intent(screen, CaptureActivity.class), Activity.RESULT_OK, scanned);
        assertTrue(host.runUntil(() -> asked("/device/changeResult "), 10000));
        assertTrue(backend.requestLog().toString(), backend.requestLog().toString().contains("778899"));
        assertTrue(host.runUntil(() -> toast().contains(refusal()), 10000));
    }

    /** A lost login shows the expired text for 664543 and the unbound text for another code, in ExitDialog. */
    @Test
    public void lostLoginShowsExpiredOrUnboundInExitDialog() {
        AppHost expired = open(new Intent().putExtra("authLostCode", 664543));
        assertTrue(expired.dialogs().get(expired.dialogs().size() - 1) instanceof ExitDialog);
        assertTrue(expired.describe(), expired.describe().contains(app.getString(R.string.login_lost_expired)));

        AppHost unbound = open(new Intent().putExtra("authLostCode", 968565));
        assertTrue(unbound.describe(), unbound.describe().contains(app.getString(R.string.login_lost_unbound)));
    }

    /**
     * A passed check (the presenter's success call) opens LanguageDialog; 简体中文 chosen with the remote
     * shows the next screen in Simplified Chinese.
     */
    @Test
    public void simplifiedChineseChosenAfterThePassedCheckShowsTheNextScreenInIt() {
        AppHost host = open(null);
        ((RegisterActivity) host.foreground()).setProgressVisible(true);
        host.runFor(300);
        Dialog languages = host.dialogs().get(host.dialogs().size() - 1);
        assertTrue(host.describe(), host.shows("简体中文") && host.shows("English") && host.shows("繁體中文"));
        // The dialog opens on the current language (繁體中文, the last row); UP twice reaches 简体中文, OK chooses it.
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        assertNotNull(findText(languages.getCurrentFocus(), "简体中文"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.describe(), host.foreground() instanceof SplashActivity && host.shows("正在连接…"));
    }

    private static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(3000);
        c.setReadTimeout(5000);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }
}
