/*
 * Supplies the PREFS_USER wrapper, whose name is built from the global token, so it reaches
 * ApplicationComponent's prefs through AppContext.
 */
package com.zenvaria.bll.inject.prefs;

import com.zenvaria.bll.application.AppContext;
import com.zenvaria.dal.prefs.SharedPrefsWrapper;

import javax.inject.Named;

import dagger.Module;
import dagger.Provides;

import app.di.InteractorScope;

@Module
public class UserPrefsModule {

    // Per-user prefs, named after the currently stored login token.
    @InteractorScope
    @Named("PREFS_USER")
    @Provides
    public SharedPrefsWrapper provideUserPrefs() {
        // AppContext's appComponent must be set before the first get, or this line fails.
        String token = AppContext.getInstance().appComponent.getGlobalPrefs().getStringOr("PREFS_GLOBAL_USER_TOKEN", "not_login_token");
        // Every session without a stored token passes the same fallback to getDebugName.
        return new SharedPrefsWrapper("demo_user_prefs_" + AppContext.getInstance().getDebugName(token), 0);
    }
}
