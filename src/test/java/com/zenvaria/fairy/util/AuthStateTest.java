/*
 * Checks how AuthState reacts to codes passed to handleAuthLost, depending on the page last
 * entered. Each test resets the process-wide state, enters a page name, reports codes and reads
 * the next Activity start that the application recorded.
 */
package com.zenvaria.fairy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenvaria.fairy.ui.register.RegisterActivity;
import com.zenvaria.testing.BackendApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/**
 * Which server codes count as a lost authorisation, and where that opens the activation screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class AuthStateTest {

    /** AuthState is process-wide: an earlier test's answers may have left it blocked. */
    @Before
    public void setUp() {
        AuthState.reset();
    }

    private static Intent nextStarted() {
        // Idles the main looper first, so a start posted there is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        return app.getNextStartedActivity();
    }

    @Test
    public void expiredLicenceOnAPageBehindTheCheckOpensActivation() {
        AuthState.onPageEntered("MainActivity");
        // 234234 neither starts an Activity nor blocks.
        AuthState.handleAuthLost(234234);
        assertNull(nextStarted());
        assertFalse(AuthState.isBlocked());

        // 664543 opens RegisterActivity with the code as the authLostCode extra, and leaves
        // AuthState blocked with a login pending.
        AuthState.handleAuthLost(664543);
        Intent intent = nextStarted();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(664543, intent.getIntExtra("authLostCode", 0));
        assertTrue(AuthState.isBlocked());
        assertTrue(AuthState.isLoginPending());

        // Once blocked, a further code starts nothing more.
        AuthState.handleAuthLost(968565);
        assertNull(nextStarted());
    }

    @Test
    public void theStartUpPagesRouteTheCodeThemselves() {
        AuthState.onPageEntered("SplashActivity");
        // On SplashActivity the code blocks but starts nothing, and no login is pending.
        AuthState.handleAuthLost(538343);
        assertNull(nextStarted());
        assertTrue(AuthState.isBlocked());
        assertFalse(AuthState.isLoginPending());
    }
}
