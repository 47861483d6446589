/*
 * Declares the per-session graph built on top of ApplicationComponent. Six modules supply storage,
 * caches, network and user prefs, and the parent supplies the global prefs. Two inject methods
 * fill ApiInteractorImpl and UserInteractorImpl, while getters expose Db, CacheStore and
 * FileStore.
 */
package com.zenvaria.bll.inject.interactor;

import com.zenvaria.bll.inject.application.ApplicationComponent;
import com.zenvaria.bll.inject.cache.CacheEntryModule;
import com.zenvaria.bll.inject.cache.CacheStoreModule;
import com.zenvaria.bll.inject.db.DbModule;
import com.zenvaria.bll.inject.file.FileModule;
import com.zenvaria.bll.inject.net.NetModule;
import com.zenvaria.bll.inject.prefs.UserPrefsModule;
import com.zenvaria.bll.interactor.impl.ApiInteractorImpl;
import com.zenvaria.bll.interactor.impl.UserInteractorImpl;

import com.zenvaria.bll.cache.CacheStore;
import com.zenvaria.dal.db.Db;
import com.zenvaria.bll.cache.FileStore;

import dagger.Component;

import app.di.InteractorScope;

/**
 * Listing ApplicationComponent as a dependency lets this graph use the parent's exposed
 * getGlobalPrefs.
 */
@Component(
        modules = {NetModule.class, DbModule.class, FileModule.class, CacheStoreModule.class, UserPrefsModule.class, CacheEntryModule.class},
        dependencies = ApplicationComponent.class)
@InteractorScope
public interface InteractorComponent {

    Db getDb();
    CacheStore getCacheStore();
    void injectInteractor(ApiInteractorImpl apiInteractor);
    FileStore getFileStore();
    void injectUserInteractor(UserInteractorImpl userInteractor);
}
