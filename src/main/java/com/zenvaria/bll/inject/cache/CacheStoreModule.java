package com.zenvaria.bll.inject.cache;

import cachestore.CacheStore;

import dagger.Module;
import dagger.Provides;

import scope.InteractorScope;

@Module
public class CacheStoreModule {
    /**
     * Scoped, so each InteractorComponent keeps a single CacheStore.
     */
    @InteractorScope
    @Provides
    public CacheStore provideCacheStore() {
        return new CacheStore();
    }
}
