/*
 * Adapts UserPrefsModule to Dagger's Factory; InteractorComponentImpl memoizes it, so the token is
 * read once per component.
 */
package com.zenvaria.bll.inject.prefs;

import com.zenvaria.dal.prefs.SharedPrefsWrapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class UserPrefsModuleFactory implements Factory<SharedPrefsWrapper> {
    private final UserPrefsModule module;

    public UserPrefsModuleFactory(UserPrefsModule module) {
        this.module = module;
    }

    public static Factory<SharedPrefsWrapper> create(UserPrefsModule module) {
        return new UserPrefsModuleFactory(module);
    }

    @Override
    public SharedPrefsWrapper get() {
        // A null from the module throws NullPointerException with this message instead of being
        // returned.
        return Preconditions.checkNotNull(
                module.provideUserPrefs(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
