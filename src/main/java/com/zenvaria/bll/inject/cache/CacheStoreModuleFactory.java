/*
 * Adapts CacheStoreModule to Dagger's Factory so the component can wrap it in DoubleCheck; each
 * get calls the module again.
 */
package com.zenvaria.bll.inject.cache;

import com.zenvaria.bll.cache.CacheStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CacheStoreModuleFactory implements Factory<CacheStore> {
    private final CacheStoreModule module;

    public CacheStoreModuleFactory(CacheStoreModule module) {
        this.module = module;
    }

    public static Factory<CacheStore> create(CacheStoreModule module) {
        return new CacheStoreModuleFactory(module);
    }

    @Override
    public CacheStore get() {
        // A null from the module throws NullPointerException with this message instead of being
        // returned.
        return Preconditions.checkNotNull(
                module.provideCacheStore(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
