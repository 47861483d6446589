/*
 * Tests the ServerUrls custom server setting: how API URLs are built with and without it, how a
 * typed server URL is split, and that node selection returns at once while the setting is set.
 */
package com.zenvaria.dal.http.webapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zenvaria.testing.BackendApplication;

/**
 * The custom-server setting: where API calls go with and without it, how a typed URL is read, and that
 * node probing is skipped while it is set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class ServerUrlsTest {

    @After
    public void tearDown() {
        // Clears the static setting even when a test fails midway, so it does not carry over to
        // other tests.
        ServerUrls.setCustomServerBase(null);
    }

    @Test
    public void apiUrlsGoToTheCustomServerWhileItIsSet() {
        ServerUrls.setCustomServerBase("http://127.0.0.1:8080/");
        assertTrue(ServerUrls.hasCustomServer());
        // The leading slash of the path joins the trailing slash of the base as one, and no
        // default base path is added.
        assertEquals("http://127.0.0.1:8080/device/isRegister", ApiConfig.buildApiUrl("/device/isRegister"));
        long t0 = System.currentTimeMillis();
        // Returns -1 well under 1000 ms, far below the 2500 and 7000 passed in, so no node is
        // probed.
        assertEquals(-1, ApiNodeManager.selectNodeAtStartup(2500, 7000, null));
        assertTrue(System.currentTimeMillis() - t0 < 1000);

        ServerUrls.setCustomServerBase(null);
        assertFalse(ServerUrls.hasCustomServer());
        assertNull(ServerUrls.getCustomServerBase());
        // Without a custom server, the URL is the current node's base, then defaultBasePath, then
        // the path.
        assertEquals(ApiNodeManager.getCurrentBaseUrl() + ServerUrls.defaultBasePath + "/device/isRegister",
                ApiConfig.buildApiUrl("/device/isRegister"));
    }

    @Test
    public void typedUrlsAreSplitOrRefused() {
        // Surrounding spaces are trimmed, and the result is scheme, host and port.
        assertArrayEquals(new String[]{"http", "127.0.0.1", "8080"}, ServerUrls.parseServerUrl(" http://127.0.0.1:8080 "));
        // Without a port, the third element is empty, and any path is dropped.
        assertArrayEquals(new String[]{"https", "api.test", ""}, ServerUrls.parseServerUrl("https://api.test/base"));
        // A missing scheme, a scheme other than http or https, and an empty host all give null.
        assertNull(ServerUrls.parseServerUrl("127.0.0.1:8080"));
        assertNull(ServerUrls.parseServerUrl("ftp://127.0.0.1"));
        assertNull(ServerUrls.parseServerUrl("http://"));
    }
}
