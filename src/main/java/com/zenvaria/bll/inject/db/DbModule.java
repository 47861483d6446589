/*
 * Supplies Db as a fresh DbImpl on each call; InteractorComponentImpl memoizes it, so one
 * component shares one.
 */
package com.zenvaria.bll.inject.db;

import com.zenvaria.dal.db.Db;
import com.zenvaria.dal.db.DbImpl;

import dagger.Module;
import dagger.Provides;

import app.di.InteractorScope;

@Module
public class DbModule {
    @InteractorScope
    @Provides
    public Db provideDb() {
        return new DbImpl();
    }
}
