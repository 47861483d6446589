package com.zenvaria.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.zenvaria.backend.BackendStandIn;
import com.zenvaria.bll.interactor.impl.ApiInteractorImpl;
import com.zenvaria.dal.http.webapi.ServerUrls;
import com.zenvaria.dal.prefs.AuthRole;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.dal.utils.LocaleManager;
import com.zenvaria.fairy.ui.splash.SplashPresenter;
import com.zenvaria.fairy.ui.splash.SplashPresenterMembersInjector;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The backend stand-in of the running test: {@link BackendApplication} starts it on 127.0.0.1 with a free
 * port and the data of stubs/backend/data (or -Dbackend.data=DIR) before the app starts, and makes it the
 * app's custom server; it stops after the test.
 */
public final class TestBackend {

    static BackendStandIn current;

    private TestBackend() {
    }

    /** The running stand-in (null when the test's Application is not {@link BackendApplication}). */
    public static BackendStandIn get() {
        return current;
    }

    /**
     * Starts the stand-in, points the app's custom-server setting at it (the app's own setter) and gives the
     * app package the signing certificate the stand-in's topic file is made for.
     */
    static BackendStandIn start(Application app) throws Exception {
        current = new BackendStandIn(new File(System.getProperty("backend.data", "stubs/backend/data"))).start(0);
        ServerUrls.setCustomServerBase(current.baseUrl());
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(BackendStandIn.TOPIC_SIGNATURE)};
        return current;
    }

    static void stop() {
        if (current != null) current.stop();
        current = null;
    }

    /** POSTs an empty body to PATH of the running stand-in, as a test's own client, and returns the answer. */
    public static String post(String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(current.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().close();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * Test code only: the state a passed licence check leaves (activated, an access token, the main role), for
     * tests of the screens behind the check, and what the splash's step after the check stores: its presenter's
     * requestStatus(0) asks the stand-in for the content types and filter options ("typejson", "filterjson").
     * The backend stand-in itself passes no licence check. The passed activation's LanguageDialog is answered
     * with English (the stored locale US, as the dialog saves it), so the tests read the English texts.
     */
    public static void seedPassedLicence() {
        LocaleManager.saveUserLocale(RuntimeEnvironment.getApplication(), LocaleManager.US_LOCALE);
        SpUtils.getInstance().putString("accessToken", "test-access-token");
        SpUtils.getInstance().putBoolean("isok", true);
        AuthRole.setMainRole();
        SplashPresenter splash = new SplashPresenter(null);
        SplashPresenterMembersInjector.create(ApiInteractorImpl::new).injectMembers(splash);
        splash.requestStatus(0);
        AppHost.until(() -> SpUtils.getInstance().getString("filterjson") != null, 10_000);
    }
}
