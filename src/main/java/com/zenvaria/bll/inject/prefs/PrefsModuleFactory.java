/*
 * Adapts PrefsModule to Dagger's Factory; ApplicationComponentImpl wraps it in DoubleCheck, so the
 * wrapper is built once per component.
 */
package com.zenvaria.bll.inject.prefs;

import com.zenvaria.dal.prefs.SharedPrefsWrapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PrefsModuleFactory implements Factory<SharedPrefsWrapper> {
    private final PrefsModule module;

    public PrefsModuleFactory(PrefsModule module) {
        this.module = module;
    }

    public static Factory<SharedPrefsWrapper> create(PrefsModule module) {
        return new PrefsModuleFactory(module);
    }

    @Override
    public SharedPrefsWrapper get() {
        // A null from the module throws NullPointerException with this message.
        return Preconditions.checkNotNull(
                module.provideGlobalPrefs(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
