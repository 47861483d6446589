/*
 * Chained setters build a config, but the application field is static, so setApplication on any
 * instance changes what every instance returns.
 */
package app.config;

import android.app.Application;

/**
 * 应用配置
 */
public class AppConfig {
    private boolean debug;
    /**
     * 应用
     */
    public static Application application;

    public Application getApplication() {
        return application;
    }

    public boolean isDebug() {
        return debug;
    }

    public AppConfig setApplication(Application application) {
        this.application = application;
        return this;
    }

    public AppConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }
}
