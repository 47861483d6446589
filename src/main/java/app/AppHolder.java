package app;

import android.content.Context;

import app.config.AppConfig;

/**
 * The application context for code that is handed none (prefs, entities, the database helper).
 */
public final class AppHolder {

    private static final AppHolder INSTANCE = new AppHolder();

    private AppConfig appConfig;

    private AppHolder() {
    }

    public static AppHolder getInstance() {
        return INSTANCE;
    }

    public void init(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /** Runs once the schedulers are registered; nothing of the holder waits for them. */
    public void start() {
    }

    /** The application set in the AppConfig (also before init, once an AppConfig was given it). */
    public Context getContext() {
        return appConfig != null ? appConfig.getApplication() : AppConfig.application;
    }
}
