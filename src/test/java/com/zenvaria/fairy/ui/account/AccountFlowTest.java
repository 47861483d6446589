package com.zenvaria.fairy.ui.account;

import static com.zenvaria.fairy.ui.setting.SettingTestSupport.click;
import static com.zenvaria.fairy.ui.setting.SettingTestSupport.findText;
import static com.zenvaria.fairy.ui.setting.SettingTestSupport.screen;
import static com.zenvaria.fairy.ui.setting.SettingTestSupport.topDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenvaria.backend.BackendStandIn;
import com.zenvaria.dal.http.response.ChangeCodeResponse;
import com.zenvaria.dal.http.webapi.ApiConfig;
import com.zenvaria.fairy.ui.dialog.AccountDialog;
import com.zenvaria.fairy.ui.dialog.QrCodeDialog;
import com.zenvaria.fairy.ui.dialog.TransferConfirmDialog;
import com.zenvaria.fairy.ui.setting.SettingActivity;
import com.zenvaria.fairy.ui.setting.SettingTestSupport;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/** Account expiry and sub devices, the add-device confirm and its login QR. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class AccountFlowTest {

    private BackendStandIn backend;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.get();
        TestBackend.seedPassedLicence();
    }

    /**
     * Keeps the launched host in the field because the static helpers used by the tests take it as
     * their first argument.
     */
    private void open(Intent intent) {
        host = AppHost.launch(intent);
    }

    /**
     * Plain intent for the settings screen; the transfer test adds an extra to it before
     * launching.
     */
    private static Intent settings() {
        return new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
    }

    @Test
    public void expiryIsShownAndTheRefusedSubDeviceListShowsItsMessage() {
        // One captured time drives both the cached account and the expected date, so the two
        // cannot drift apart if the clock moves during the test.
        long now = System.currentTimeMillis();
        AccountDialog.cacheAccount(30, now);
        open(settings());
        click(host, "Account");
        click(host, "Account and expiry");
        // Expected expiry is now plus 30 calendar days, formatted yyyy-MM-dd in a fixed US locale,
        // so a now on the 1st of a 31-day month expects the 31st.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.add(Calendar.DAY_OF_YEAR, 30);
        String s = screen(host);
        assertTrue(s, s.contains("Expires on " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime())));
        assertTrue(s, s.contains("30 days left") && s.contains("Main device"));

        click(host, "Sub devices");
        // Waits up to 10 s for a Retry button, which the test takes as the sign that the
        // sub-device request came back refused.
        assertTrue(screen(host), host.runUntil(() -> findText(host, "Retry") != null, 10000));
        // The refusal is shown as the app words it: its own text for the code, with the code.
        assertTrue(screen(host), screen(host).contains("This device is not activated yet 234234"));
    }

    @Test
    public void addingADeviceAsksFirstAndStopsWhenTheLicenceIsRefused() {
        // The settingAction extra "transfer" makes the screen open the transfer confirm dialog as
        // soon as it starts.
        Intent intent = settings().putExtra("settingAction", "transfer");
        open(intent);
        assertTrue(screen(host), topDialog(host) instanceof TransferConfirmDialog);
        click(host, "Continue");
        // Gives the licence request 1.5 s after Continue; the expected outcome is a toast, while
        // the settings activity stays in front and no QR dialog opens.
        host.runFor(1500);
        String d = host.describe();
        assertTrue(d, d.contains("toast: 设备尚未激活"));
        assertFalse(topDialog(host) instanceof QrCodeDialog);
        assertTrue(host.foreground() instanceof SettingActivity);
    }

    @Test
    public void theLoginQrCarriesTheChangeCodeAndShowsTheVerifyCode() throws Exception {
        open(settings());
        SettingActivity activity = (SettingActivity) host.foreground();
        // Hand-built response with change code CC123 and ts 1700000000; both values must reappear
        // in the decoded QR text.
        ChangeCodeResponse resp = new ChangeCodeResponse();
        ChangeCodeResponse.ChangeCodeBean bean = new ChangeCodeResponse.ChangeCodeBean();
        bean.setChangeCode("CC123");
        bean.setTs("1700000000");
        resp.setData(bean);
        activity.showAccountInfo(resp);
        host.runFor(300);
        assertTrue(screen(host), topDialog(host) instanceof QrCodeDialog);
        // The countdown may already have ticked by the time the screen is read, so either the full
        // 5:00 or any 4:5x is accepted.
        assertTrue(screen(host), screen(host).contains("Valid for 5:00") || screen(host).contains("Valid for 4:5"));

        ImageView qr = topDialog(host).findViewById(R.id.iv);
        // Reads the QR image's pixels as ARGB ints, which is the form RGBLuminanceSource takes.
        Bitmap bm = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        // PURE_BARCODE tells ZXing that the image holds only the code, with no surrounding scene
        // to search.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The QR carries the login API URL with the change code and ts as query parameters, for
        // example the login URL followed by ?changeCode=CC123&ts=1700000000.
        assertEquals(ApiConfig.buildApiUrl("/user/login") + "?changeCode=CC123&ts=1700000000", text);

        // A second response fills in only the change code; the test expects its digits to be shown
        // spaced, so 4321 appears as "4 3 2 1".
        ChangeCodeResponse key = new ChangeCodeResponse();
        ChangeCodeResponse.ChangeCodeBean keyBean = new ChangeCodeResponse.ChangeCodeBean();
        keyBean.setChangeCode("4321");
        key.setData(keyBean);
        activity.showChangeKeyResult(key);
        assertTrue(screen(host), screen(host).contains("4 3 2 1"));
    }
}
