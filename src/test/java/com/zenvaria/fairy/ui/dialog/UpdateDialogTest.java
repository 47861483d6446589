package com.zenvaria.fairy.ui.dialog;

import static com.zenvaria.fairy.ui.setting.SettingTestSupport.click;
import static com.zenvaria.fairy.ui.setting.SettingTestSupport.findText;
import static com.zenvaria.fairy.ui.setting.SettingTestSupport.screen;
import static com.zenvaria.fairy.ui.setting.SettingTestSupport.topDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.zenvaria.backend.BackendStandIn;
import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.dal.http.update.UpdateChecker;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.setting.SettingActivity;
import com.zenvaria.fairy.ui.setting.SettingTestSupport;
import com.zenvaria.testing.AppHost;
import com.zenvaria.testing.BackendApplication;
import com.zenvaria.testing.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

/**
 * A newer version on the backend stand-in is offered from Settings; the APK is
 * downloaded from the stand-in, checked (size, SHA-256) and handed to the installer, and a corrupt
 * download is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class UpdateDialogTest {

    private File data;
    private BackendStandIn backend;
    /**
     * Random bytes from a fixed seed (7), so the APK is the same on every run.
     */
    private byte[] apk;
    /**
     * One above the installed version code, so the offer is newer than the app.
     */
    private int newVersion;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        data = Files.createTempDirectory("update-data").toFile();
        Files.copy(new File("stubs/backend/data/backend.json").toPath(), new File(data, "backend.json").toPath());
        new File(data, "update").mkdirs();
        apk = new byte[300_000];
        new Random(7).nextBytes(apk);
        Files.write(new File(data, "update/app.apk").toPath(), apk);
        // A second stand-in on its own folder plays the update host (not the API host).
        backend = new BackendStandIn(data).start(0);
        TestBackend.seedPassedLicence();
        // The update file's address is fixed in UpdateChecker; the test points it at the stand-in.
        Field f = UpdateChecker.class.getDeclaredField("URLS");
        f.setAccessible(true);
        Arrays.fill((String[]) f.get(null), backend.baseUrl() + "/update/update.json");
        newVersion = DeviceInfo.getInstance().getVersionCode() + 1;
        // The system's part: the downloaded file parses as a newer build of this app.
        Application app = RuntimeEnvironment.getApplication();
        // The archive info is registered for the exact path the app downloads to, so parsing the
        // downloaded file yields this package at newVersion.
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = newVersion;
        archive.versionName = "9.9.9";
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apkFile().getAbsolutePath(), archive);
        // Allows install requests, so the flow can get as far as handing the file to the
        // installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private File apkFile() {
        // Path of the download in the app cache, named after the version code; with an installed
        // code of 5 it is download/6.apk.
        return new File(FairyApplication.instance.getCacheDir(), "download/" + newVersion + ".apk");
    }

    private void publish(String urls, long size, String sha256) throws Exception {
        // Built by string concatenation; urls is passed already quoted and comma-separated, with
        // ${BASE} written as is. Size and hash are passed separately so a test can make them
        // disagree with the file.
        String json = "{\"versionCode\":" + newVersion + ",\"versionName\":\"9.9.9\",\"urls\":[" + urls + "],"
                + "\"size\":" + size + ",\"sha256\":\"" + sha256 + "\",\"notes\":\"Faster start\"}";
        Files.write(new File(data, "update/update.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lowercase hex, two digits per byte; masking with 0xff keeps negative bytes from
        // sign-extending, so the byte -1 becomes "ff".
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private void checkForUpdate() {
        host = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        click(host, "System");
        click(host, "Check for updates");
        assertTrue(screen(host), host.runUntil(() -> topDialog(host) instanceof UpdateDialog, 15000));
        // The dialog text must show the published version name and notes.
        assertTrue(screen(host), screen(host).contains("New version 9.9.9 Faster start"));
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        publish("\"${BASE}/update/app.apk\"", apk.length, sha256(apk));
        checkForUpdate();
        // Install appears once the download has finished; the file on disk must then equal the
        // served APK byte for byte.
        assertTrue(screen(host), host.runUntil(() -> findText(host, "Install") != null, 15000));
        assertTrue(screen(host), screen(host).contains("100%"));
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
        host.runFor(300);
        String d = host.describe();
        // Accepts either route to installation: an intent with the APK MIME type in the host's
        // description, or an open installer session.
        boolean session = !RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().isEmpty();
        assertTrue(d, d.contains("application/vnd.android.package-archive") || session);
    }

    @Test
    public void aCorruptDownloadIsRefusedAndDeleted() throws Exception {
        byte[] other = apk.clone();
        // Flipping one bit leaves the size correct, so only the SHA-256 check can reject the file.
        other[0] ^= 1;
        publish("\"${BASE}/update/app.apk\"", apk.length, sha256(other));
        checkForUpdate();
        assertTrue(screen(host), host.runUntil(() -> findText(host, "Retry") != null, 15000));
        assertTrue(host.describe().contains("toast: The download is corrupt"));
        assertFalse(apkFile().exists());
    }

    @Test
    public void aMirrorThatFailsIsSkippedForTheNext() throws Exception {
        // The first mirror names a file that does not exist; the download must still finish from
        // the second, and the log shows that the first was tried.
        publish("\"${BASE}/update/missing.apk\",\"${BASE}/update/app.apk\"", apk.length, sha256(apk));
        checkForUpdate();
        assertTrue(screen(host), host.runUntil(() -> findText(host, "Install") != null, 15000));
        assertTrue(backend.requestLog().toString().contains("/update/missing.apk"));
    }

    @Test
    public void aPartDownloadIsResumed() throws Exception {
        publish("\"${BASE}/update/app.apk\"", apk.length, sha256(apk));
        apkFile().getParentFile().mkdirs();
        // Leaves the first 100,000 bytes at the final path; the finished file must still match the
        // whole APK.
        Files.write(apkFile().toPath(), Arrays.copyOf(apk, 100_000));
        checkForUpdate();
        assertTrue(screen(host), host.runUntil(() -> findText(host, "Install") != null, 15000));
        assertNotNull(topDialog(host));
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
    }
}
