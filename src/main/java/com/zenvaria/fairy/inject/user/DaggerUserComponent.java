/*
 * Implements UserComponent on top of an AppComponent: the UserSession is forwarded from the parent
 * on each request, while the ApiService and LocalStore come from InteractorModule behind
 * DoubleCheck, so each exists once per DaggerUserComponent. Build it with builder(), passing the
 * parent AppComponent; the InteractorModule may be left out.
 */
package com.zenvaria.fairy.inject.user;

import app.api.ApiService;
import app.api.LocalStore;
import app.api.UserSession;

import com.zenvaria.fairy.inject.app.AppComponent;
import com.zenvaria.fairy.inject.modules.InteractorModule;
import com.zenvaria.fairy.inject.modules.ProvideLoaderFactory;
import com.zenvaria.fairy.inject.modules.ProvideStoreFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * apt
 */
public final class DaggerUserComponent implements UserComponent {

  /**
   * Not memoized here; each get() asks the parent's interactor(), which is itself cached, so
   * callers all receive the application-wide instance.
   */
  private Provider<UserSession> interactorProvider;

  private Provider<ApiService> loaderProvider;

  private Provider<LocalStore> storeProvider;

  private DaggerUserComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.interactorProvider = new UserInteractorProvider(builder.appComponent);
    // Both providers share the one InteractorModule the builder holds, including the default one
    // created in build().
    this.loaderProvider = DoubleCheck.provider(ProvideLoaderFactory.create(builder.interactorModule));
    this.storeProvider = DoubleCheck.provider(ProvideStoreFactory.create(builder.interactorModule));
  }

  @Override
  public LocalStore store() {
    return storeProvider.get();
  }

  @Override
  public UserSession interactor() {
    return interactorProvider.get();
  }

  @Override
  public ApiService loader() {
    return loaderProvider.get();
  }

  public static final class Builder {
    private InteractorModule interactorModule;

    private AppComponent appComponent;

    private Builder() {}

    public UserComponent build() {
      // A missing InteractorModule is replaced by a no-argument one because it needs no input, but
      // the AppComponent has no default and its absence stops the build with
      // IllegalStateException.
      if (interactorModule == null) {
        this.interactorModule = new InteractorModule();
      }
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerUserComponent(this);
    }

    public Builder interactorModule(InteractorModule interactorModule) {
      this.interactorModule = Preconditions.checkNotNull(interactorModule);
      return this;
    }

    @Deprecated
    public Builder userModule(UserModule userModule) {
      // UserModule adds no bindings, so the argument is only null-checked and not kept; the
      // builder is returned unchanged.
      Preconditions.checkNotNull(userModule);
      return this;
    }

    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }
  }

  private static class UserInteractorProvider implements Provider<UserSession> {
    private final AppComponent appComponent;

    UserInteractorProvider(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public UserSession get() {
      return Preconditions.checkNotNull(
          appComponent.interactor(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
