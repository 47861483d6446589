/*
 * Holds the given application but declares no @Provides methods, so it adds no bindings.
 */
package com.zenvaria.fairy.inject.user;

import com.zenvaria.fairy.application.FairyApplication;

import dagger.Module;

@Module
public class UserModule {
    private FairyApplication application;

    public UserModule(FairyApplication application) {
        this.application = application;
    }
}
