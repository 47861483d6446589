package com.zenvaria.fairy.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvaria.bll.application.AppContext;
import com.zenvaria.bll.cache.CacheStore;
import com.zenvaria.dal.db.pojo.User;
import com.zenvaria.support.request.XHttpManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zenvaria.testing.BackendApplication;
import org.robolectric.RuntimeEnvironment;

/**
 * FairyApplication.onCreate as Robolectric runs it from the manifest: the DI graph, the request stack
 * and the user database are set up, and a user saved through the graph is read back from the database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class FairyApplicationTest {

    @Test
    public void startUpBuildsTheGraphAndOpensTheUserDatabase() {
        FairyApplication app = (FairyApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.appComponent);
        assertNotNull(app.userComponent);
        assertNotNull(AppContext.getInstance().interactorComponent);
        // the manager is process-wide: every test's onCreate adds its interceptors again
        assertTrue(XHttpManager.getInstance().getRequestInterceptors().size() >= 3);
        assertTrue(XHttpManager.getInstance().getResponseInterceptors().size() >= 1);

        String token = app.appComponent.interactor().getToken();
        assertEquals(User.NOT_LOGIN_TOKEN_KEY, token);
        assertTrue(app.getDatabasePath(token + ".db").exists());

        User user = new User("token-1");
        user.setNickname("Tester");
        user.setVtype(2);
        app.userComponent.store().saveUser(user);

        User read = new CacheStore().getUser();
        assertEquals("token-1", read.getToken());
        assertEquals("Tester", read.getNickname());
        assertEquals(Integer.valueOf(2), read.getVtype());
        assertEquals(null, read.getDesc());
    }
}
