/*
 * Supplies the injector that fills SettingsInteractor's prefs field from a single provider, either
 * through injectMembers or through the static injectPrefs helper.
 */
package com.zenvaria.bll.interactor.impl;

import com.zenvaria.dal.prefs.SharedPrefsWrapper;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class SettingsInteractorMembersInjector
    implements MembersInjector<SettingsInteractor>
{
    private final Provider<SharedPrefsWrapper> prefsProvider;
    
    public SettingsInteractorMembersInjector(final Provider<SharedPrefsWrapper> prefsProvider)
    {   
        this.prefsProvider = prefsProvider;
    }

    public static MembersInjector<SettingsInteractor> create(final Provider<SharedPrefsWrapper> prefsProvider)
    {
        return new SettingsInteractorMembersInjector(prefsProvider);
    }

    /**
     * Static form of injectMembers without the null check; a null instance fails at the assignment
     * instead.
     */
    public static void injectPrefs(final SettingsInteractor instance, final Provider<SharedPrefsWrapper> prefsProvider)
    {
        instance.prefs = prefsProvider.get();
    }

    @Override
    public void injectMembers(final SettingsInteractor instance)
    {
        // Rejects a null target with an explicit message before the provider is asked for a value.
        if (instance == null)
            throw new NullPointerException("Cannot inject members into a null reference");
        instance.prefs = prefsProvider.get();
    }
}
