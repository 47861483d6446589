package com.zenvaria.testing;

import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.application.FairyApplication;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import app.config.AppConfig;

/**
 * The app's Application for tests and the start command: before the app starts, the backend stand-in runs
 * and is set as the app's custom server (as on a box where the server was set earlier), so no run reaches
 * the built-in nodes; the stand-in stops after the test. See {@link TestBackend}.
 */
public class BackendApplication extends FairyApplication implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        // A new process for each test: the prefs singleton opens this test's own store (Robolectric keeps
        // statics from the test before), and the context holder knows this Application before the app sets it.
        new AppConfig().setApplication(this);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(), SpUtils.class.getName() + "$InstanceHolder"),
                "INSTANCE", ReflectionHelpers.callConstructor(SpUtils.class));
        AppHost.setUpDevice(this);
        try {
            TestBackend.start(this);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in", e);
        }
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        TestBackend.stop();
    }
}
