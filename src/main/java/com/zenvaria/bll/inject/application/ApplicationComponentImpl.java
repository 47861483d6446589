/*
 * Builds the application graph by hand. The builder fills in a default PrefsModule, and initialize
 * wraps its factory in DoubleCheck. The members injector then reuses that memoized provider, so
 * getGlobalPrefs and injectInteractor hand out one SharedPrefsWrapper per component instance.
 */
package com.zenvaria.bll.inject.application;

import com.zenvaria.bll.interactor.impl.SettingsInteractor;
import com.zenvaria.bll.interactor.impl.SettingsInteractorMembersInjector;
import com.zenvaria.bll.inject.prefs.PrefsModule;
import com.zenvaria.bll.inject.prefs.PrefsModuleFactory;
import com.zenvaria.dal.prefs.SharedPrefsWrapper;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class ApplicationComponentImpl implements ApplicationComponent {
    private Provider<SharedPrefsWrapper> prefsProvider;
    private MembersInjector<SettingsInteractor> interactorInjector;

    private ApplicationComponentImpl(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each call builds a separate component with its own memoized prefs instance.
     */
    public static ApplicationComponent create() {
        return new Builder().build();
    }

    private void initialize(final Builder builder) {

        // DoubleCheck creates the wrapper lazily on the first get and returns that same one
        // afterwards.
        this.prefsProvider =
                DoubleCheck.provider(PrefsModuleFactory.create(builder.prefsModule));

        // Must follow the prefs provider assignment, because the injector captures the field's
        // current value.
        this.interactorInjector =
                SettingsInteractorMembersInjector.create((prefsProvider));
    }

    @Override
    public SharedPrefsWrapper getGlobalPrefs() {
        return prefsProvider.get();
    }

    @Override
    public void injectInteractor(SettingsInteractor settingsInteractor) {
        interactorInjector.injectMembers(settingsInteractor);
    }

    public static final class Builder {
        private PrefsModule prefsModule;

        private Builder() {
        }

        public ApplicationComponent build() {
            if (prefsModule == null) {
                this.prefsModule = new PrefsModule();
            }
            return new ApplicationComponentImpl(this);
        }

        public Builder prefsModule(PrefsModule prefsModule) {
            // A null module fails here with NullPointerException rather than later in build.
            this.prefsModule = Preconditions.checkNotNull(prefsModule);
            return this;
        }
    }
}
