/*
 * Fills the six dependency fields of UserInteractorImpl from providers. The constructor or create
 * keeps one provider per field; injectMembers then calls get on every provider and writes each
 * result straight into the instance's package-private fields. That direct write works only because
 * this class sits in the same package. The static inject methods do the same for a single field.
 */
package com.zenvaria.bll.interactor.impl;

import javax.inject.Provider;

import dagger.MembersInjector;

import com.zenvaria.bll.cache.CacheStore;
import com.zenvaria.bll.cache.FileStore;
import com.zenvaria.dal.db.Db;
import com.zenvaria.dal.proxy.net.http.ProxyFactory;

import com.zenvaria.dal.prefs.SharedPrefsWrapper;

public final class InteractorMembersInjector implements MembersInjector<UserInteractorImpl> {
  private final Provider<FileStore> appConfigProvider;

  private final Provider<SharedPrefsWrapper> globalPrefsProvider;

  private final Provider<SharedPrefsWrapper> userPrefsProvider;

  private final Provider<Db> userDaoProvider;

  private final Provider<CacheStore> authManagerProvider;

  private final Provider<ProxyFactory> httpClientProvider;

  public InteractorMembersInjector(Provider<FileStore> appConfigProvider,
      Provider<SharedPrefsWrapper> globalPrefsProvider,
      Provider<SharedPrefsWrapper> userPrefsProvider,
      Provider<Db> userDaoProvider,
      Provider<CacheStore> authManagerProvider,
      Provider<ProxyFactory> httpClientProvider) {
    this.appConfigProvider = appConfigProvider;
    this.globalPrefsProvider = globalPrefsProvider;
    this.userPrefsProvider = userPrefsProvider;
    this.userDaoProvider = userDaoProvider;
    this.authManagerProvider = authManagerProvider;
    this.httpClientProvider = httpClientProvider;
  }

  /**
   * Static factory that only forwards to the constructor; argument order must match it, since the
   * two SharedPrefsWrapper providers share a type and a swap would still compile.
   */
  public static MembersInjector<UserInteractorImpl> create(Provider<FileStore> appConfigProvider,
      Provider<SharedPrefsWrapper> globalPrefsProvider,
      Provider<SharedPrefsWrapper> userPrefsProvider,
      Provider<Db> userDaoProvider,
      Provider<CacheStore> authManagerProvider,
      Provider<ProxyFactory> httpClientProvider) {
    return new InteractorMembersInjector(appConfigProvider,
        globalPrefsProvider,
        userPrefsProvider,
        userDaoProvider,
        authManagerProvider,
        httpClientProvider);
  }

  @Override
  public void injectMembers(UserInteractorImpl instance) {
    // A null instance fails at once with a message instead of at the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get is called once per provider per injection, in this order; whether repeated injections
    // receive the same object is up to each provider.
    instance.appConfig = appConfigProvider.get();
    instance.globalPrefs = globalPrefsProvider.get();
    instance.userPrefs = userPrefsProvider.get();
    instance.userDao = userDaoProvider.get();
    instance.authManager = authManagerProvider.get();
    instance.httpClient = httpClientProvider.get();
  }

  /**
   * Sets only authManager and leaves the other fields untouched; unlike injectMembers it does not
   * check instance for null, so a null one throws at the assignment.
   */
  public static void injectAuthManager(UserInteractorImpl instance, Provider<CacheStore> authManagerProvider) {
    instance.authManager = authManagerProvider.get();
  }

  public static void injectAppConfig(UserInteractorImpl instance, Provider<FileStore> appConfigProvider) {
    instance.appConfig = appConfigProvider.get();
  }

  public static void injectGlobalPrefs(UserInteractorImpl instance, Provider<SharedPrefsWrapper> globalPrefsProvider) {
    instance.globalPrefs = globalPrefsProvider.get();
  }

  public static void injectUserDao(UserInteractorImpl instance, Provider<Db> userDaoProvider) {
    instance.userDao = userDaoProvider.get();
  }

  public static void injectUserPrefs(UserInteractorImpl instance, Provider<SharedPrefsWrapper> userPrefsProvider) {
    instance.userPrefs = userPrefsProvider.get();
  }

  public static void injectHttpClient(UserInteractorImpl instance, Provider<ProxyFactory> httpClientProvider) {
    instance.httpClient = httpClientProvider.get();
  }
}
