/*
 * Declares the application-scoped graph: one global SharedPrefsWrapper from PrefsModule, exposed
 * to child components and injected into a SettingsInteractor.
 */
package com.zenvaria.bll.inject.application;

import com.zenvaria.bll.interactor.impl.SettingsInteractor;
import com.zenvaria.bll.inject.prefs.PrefsModule;
import com.zenvaria.dal.prefs.SharedPrefsWrapper;

import javax.inject.Named;

import dagger.Component;

import app.di.ApplicationScope;

@Component(modules = PrefsModule.class)
@ApplicationScope
public interface ApplicationComponent {

    /**
     * The qualifier must match the one on PrefsModule's provider for the binding to resolve.
     */
    @Named("PREFS_GLOBAL")
    SharedPrefsWrapper getGlobalPrefs();

    void injectInteractor(SettingsInteractor settingsInteractor);
}
