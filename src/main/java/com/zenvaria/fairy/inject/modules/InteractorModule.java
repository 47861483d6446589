/*
 * Provides the ApiService as an ApiInteractorImpl and the LocalStore as a UserInteractorImpl;
 * @ActivityScope lets the user component cache one of each per component instance.
 */
package com.zenvaria.fairy.inject.modules;

import app.api.ApiService;
import app.api.LocalStore;
import app.di.ActivityScope;

import com.zenvaria.bll.interactor.impl.ApiInteractorImpl;
import com.zenvaria.bll.interactor.impl.UserInteractorImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class InteractorModule {
    public InteractorModule() {
    }

    @Provides
    @ActivityScope
    public ApiService provideLoader() {
        return new ApiInteractorImpl();
    }

    @Provides
    @ActivityScope
    public LocalStore provideStore() {
        return new UserInteractorImpl();
    }

}
