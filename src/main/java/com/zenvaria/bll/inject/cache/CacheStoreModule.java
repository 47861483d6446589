/*
 * Provides a new CacheStore on each call; the interactor component memoizes it, giving one per
 * component.
 */
package com.zenvaria.bll.inject.cache;

import com.zenvaria.bll.cache.CacheStore;

import dagger.Module;
import dagger.Provides;

import app.di.InteractorScope;

@Module
public class CacheStoreModule {
    @InteractorScope
    @Provides
    public CacheStore provideCacheStore() {
        return new CacheStore();
    }
}
