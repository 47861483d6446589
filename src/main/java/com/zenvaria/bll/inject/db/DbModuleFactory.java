/*
 * Adapts DbModule to Dagger's Factory for DoubleCheck wrapping; each get builds a new DbImpl.
 */
package com.zenvaria.bll.inject.db;

import com.zenvaria.dal.db.Db;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DbModuleFactory implements Factory<Db> {
    private final DbModule module;

    public DbModuleFactory(DbModule module) {
        this.module = module;
    }

    public static Factory<Db> create(DbModule module) {
        return new DbModuleFactory(module);
    }

    @Override
    public Db get() {
        // A null from the module throws NullPointerException with this message.
        return Preconditions.checkNotNull(
                module.provideDb(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
