/*
 * Activity-scoped graph that depends on AppComponent for the UserSession and uses InteractorModule
 * for ApiService and LocalStore; dependent components read all three through these provision
 * methods.
 */
package com.zenvaria.fairy.inject.user;

import app.api.ApiService;
import app.api.LocalStore;
import app.api.UserSession;
import app.di.ActivityScope;

import com.zenvaria.fairy.inject.app.AppComponent;
import com.zenvaria.fairy.inject.modules.InteractorModule;

import dagger.Component;

@ActivityScope
@Component(
    dependencies = {AppComponent.class},
    modules = {UserModule.class, InteractorModule.class}
)
public interface UserComponent {
    UserSession interactor();

    LocalStore store();

    ApiService loader();
}
