/*
 * Supplies the application-wide UserSession as a new SettingsInteractor; the @ApplicationScope on
 * the method lets the component cache it, so repeated requests share one instance.
 */
package com.zenvaria.fairy.inject.app;

import app.api.UserSession;
import app.di.ApplicationScope;

import com.zenvaria.bll.interactor.impl.SettingsInteractor;
import com.zenvaria.fairy.application.FairyApplication;

import dagger.Module;
import dagger.Provides;

@Module
public class AppModule {
    private FairyApplication application;

    public AppModule(FairyApplication application) {
        this.application = application;
    }

    @Provides
    @ApplicationScope
    UserSession provideInteractor() {
        return new SettingsInteractor();
    }
}
