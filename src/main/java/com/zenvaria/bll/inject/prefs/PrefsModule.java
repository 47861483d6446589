/*
 * Supplies the application-scoped global SharedPrefsWrapper; the PREFS_GLOBAL qualifier keeps it
 * apart from the user prefs of the same type.
 */
package com.zenvaria.bll.inject.prefs;

import com.zenvaria.dal.prefs.SharedPrefsWrapper;

import javax.inject.Named;

import dagger.Module;
import dagger.Provides;

import app.di.ApplicationScope;

@Module
public class PrefsModule {
    @ApplicationScope
    @Named("PREFS_GLOBAL")
    @Provides
    public SharedPrefsWrapper provideGlobalPrefs() {
        return new SharedPrefsWrapper("global_prefs", 0);
    }
}
