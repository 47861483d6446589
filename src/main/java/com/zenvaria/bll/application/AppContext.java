/*
 * Keeps one process-wide instance that holds the AppConfig and the two dependency-injection
 * components. init must run first: it stores the config, builds appComponent, initialises
 * AppHolder, registers the schedulers and starts AppHolder. initDatabase builds
 * interactorComponent from appComponent, so it needs init to have run. getDbConfig and isReady
 * work only after initDatabase.
 */
package com.zenvaria.bll.application;

import android.annotation.SuppressLint;
import android.app.Application;

import app.AppHolder;
import app.config.AppConfig;
import com.zenvaria.bll.application.configuration.scheduler.SchedulerConfig;
import com.zenvaria.bll.inject.application.ApplicationComponent;
import com.zenvaria.bll.inject.application.ApplicationComponentImpl;
import com.zenvaria.bll.inject.interactor.InteractorComponent;
import com.zenvaria.bll.inject.interactor.InteractorComponentImpl;
import com.zenvaria.bll.inject.prefs.PrefsModule;
import com.zenvaria.dal.db.pojo.User;
import com.zenvaria.dal.db.DatabaseConfig;

/**
 * app 初始化
 */
public class AppContext {

    /**
     * The holder class is initialised on the first getInstance call, so the instance is created
     * lazily, and JVM class initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder {

        @SuppressLint("StaticFieldLeak")
        private static AppContext instance = new AppContext();
    }

    public static AppContext getInstance() {
        return InstanceHolder.instance;
    }

    public ApplicationComponent appComponent;

    public InteractorComponent interactorComponent;

    private AppConfig appConfig;

    private AppContext() {
    }

    public Application getApplication() {
        return appConfig.getApplication();
    }

    public User getDbConfig() {
        return interactorComponent.getCacheStore().getUser();
    }

    /**
     * 如果当前是debug模式，会在模块名称后面加上"debug"
     */
    public String getDebugName(String name) {
        // For example, "app" becomes "appdebug" when appConfig reports debug mode, and stays "app"
        // otherwise.
        return appConfig.isDebug() ? name + "debug" : name;
    }

    public boolean isReady() {
        return interactorComponent.getCacheStore().isReady();
    }

    /**
     * 初始化数据库名称，如果是debug模式，则在数据库名称后面加上"debug"
     *
     * @param name 数据库名称
     */
    public void initDatabase(String name) {
        // In debug mode the name "app" gives the file "appdebug.db". The name is set before
        // interactorComponent is built.
        DatabaseConfig.getInstance().setDatabaseName(getInstance().getDebugName(name) + ".db");
        interactorComponent = InteractorComponentImpl.builder().applicationComponent(appComponent).build();
    }

    public AppContext init(AppConfig appConfig) {
        this.appConfig = appConfig;

        appComponent = ApplicationComponentImpl.builder().prefsModule(new PrefsModule()).build();

        AppHolder.getInstance().init(appConfig);

        // Schedulers are registered between AppHolder init and start, so they already exist when
        // start runs.
        SchedulerConfig.initSchedulers();

        AppHolder.getInstance().start();

        return this;
    }
}
