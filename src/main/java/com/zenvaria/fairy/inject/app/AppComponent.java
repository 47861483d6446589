/*
 * Root application-scoped graph: its single UserSession binding is cached for the component's
 * lifetime and handed to dependent components through interactor().
 */
package com.zenvaria.fairy.inject.app;

import app.api.UserSession;
import app.di.ApplicationScope;

import com.zenvaria.fairy.application.FairyApplication;

import dagger.Component;

@ApplicationScope
@Component(modules = {AppModule.class})
public interface AppComponent {
    void inject(FairyApplication injectApplication);

    /**
     * 对外暴露的数据
     */
    UserSession interactor();
}
