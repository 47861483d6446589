package com.zenvaria.bll.inject.db;

import db.Db;
import dbimpl.DbImpl;

import dagger.Module;
import dagger.Provides;

import scope.InteractorScope;

@Module
public class DbModule {
    /**
     * Scoped: all consumers of one component share one DbImpl.
     */
    @InteractorScope
    @Provides
    public Db provideDb() {
        return new DbImpl();
    }
}
