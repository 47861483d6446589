/*
 * Supplies the interactor-scoped FileStore, reading the token from global prefs through the
 * AppContext singleton.
 */
package com.zenvaria.bll.inject.file;

import com.zenvaria.bll.application.AppContext;
import com.zenvaria.support.util.Md5Utils;

import com.zenvaria.bll.cache.FileStore;
import com.zenvaria.bll.cache.FileStoreImpl;

import dagger.Module;
import dagger.Provides;

import app.di.InteractorScope;

@InteractorScope
@Module
public class FileModule {
    // The file store is keyed by the currently stored login token.
    @InteractorScope
    @Provides
    FileStore provideFileStore() {
        // AppContext's appComponent must already be set when the store is first requested;
        // "not_login_token" is the fallback argument.
        String token = AppContext.getInstance().appComponent.getGlobalPrefs().getStringOr("PREFS_GLOBAL_USER_TOKEN", "not_login_token");
        return new FileStoreImpl(Md5Utils.stringMd5(AppContext.getInstance().getDebugName(token)));
    }
}
