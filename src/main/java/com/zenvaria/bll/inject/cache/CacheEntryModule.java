package com.zenvaria.bll.inject.cache;

import cacheentry.CacheEntry;

import dagger.Module;
import dagger.Provides;

import scope.InteractorScope;

@Module
public class CacheEntryModule {
    /**
     * Scoped, so each InteractorComponent keeps a single CacheEntry.
     */
    @InteractorScope
    @Provides
    public CacheEntry provideCacheEntry() {
        return new CacheEntry();
    }
}
