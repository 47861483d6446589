/*
 * Adapts CacheEntryModule to Dagger's Factory so the component can wrap it in DoubleCheck; each
 * get calls the module again.
 */
package com.zenvaria.bll.inject.cache;

import com.zenvaria.bll.cache.CacheEntry;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CacheEntryModuleFactory implements Factory<CacheEntry> {
    private final CacheEntryModule module;

    public CacheEntryModuleFactory(CacheEntryModule module) {
        this.module = module;
    }

    public static Factory<CacheEntry> create(CacheEntryModule module) {
        return new CacheEntryModuleFactory(module);
    }

    @Override
    public CacheEntry get() {
        // A null from the module throws NullPointerException with this message instead of being
        // returned.
        return Preconditions.checkNotNull(
                module.provideCacheEntry(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
