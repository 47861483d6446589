/*
 * Provides a new CacheEntry on each call; the interactor component memoizes it, giving one per
 * component.
 */
package com.zenvaria.bll.inject.cache;

import com.zenvaria.bll.cache.CacheEntry;

import dagger.Module;
import dagger.Provides;

import app.di.InteractorScope;

@Module
public class CacheEntryModule {
    @InteractorScope
    @Provides
    public CacheEntry provideCacheEntry() {
        return new CacheEntry();
    }
}
