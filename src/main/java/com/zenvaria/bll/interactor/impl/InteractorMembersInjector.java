package com.zenvaria.bll.interactor.impl;

import javax.inject.Provider;

import o2.g_2;

import auth.AuthManager;
import config.AppConfig;
import dao.UserDao;
import net.HttpClient;

import com.zenvaria.dal.prefs.SharedPrefsWrapper;

public final class InteractorMembersInjector implements g_2<UserInteractorImpl> {
  private final Provider<AppConfig> appConfigProvider;

  private final Provider<SharedPrefsWrapper> globalPrefsProvider;

  private final Provider<SharedPrefsWrapper> userPrefsProvider;

  private final Provider<UserDao> userDaoProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<HttpClient> httpClientProvider;

  /**
   * Both prefs providers share the type SharedPrefsWrapper. Only argument order decides which one
   * becomes globalPrefs and which becomes userPrefs, so swapping them compiles but mixes the
   * stores.
   */
  public InteractorMembersInjector(Provider<AppConfig> appConfigProvider,
      Provider<SharedPrefsWrapper> globalPrefsProvider,
      Provider<SharedPrefsWrapper> userPrefsProvider,
      Provider<UserDao> userDaoProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<HttpClient> httpClientProvider) {
    this.appConfigProvider = appConfigProvider;
    this.globalPrefsProvider = globalPrefsProvider;
    this.userPrefsProvider = userPrefsProvider;
    this.userDaoProvider = userDaoProvider;
    this.authManagerProvider = authManagerProvider;
    this.httpClientProvider = httpClientProvider;
  }

  public static g_2<UserInteractorImpl> create(Provider<AppConfig> appConfigProvider,
      Provider<SharedPrefsWrapper> globalPrefsProvider,
      Provider<SharedPrefsWrapper> userPrefsProvider,
      Provider<UserDao> userDaoProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<HttpClient> httpClientProvider) {
    return new InteractorMembersInjector(appConfigProvider,
        globalPrefsProvider,
        userPrefsProvider,
        userDaoProvider,
        authManagerProvider,
        httpClientProvider);
  }

  /**
   * Rejects a null instance. Then each provider's get() is called once per injected instance.
   */
  @Override
  public void a(UserInteractorImpl instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.appConfig = appConfigProvider.get();
    instance.globalPrefs = globalPrefsProvider.get();
    instance.userPrefs = userPrefsProvider.get();
    instance.userDao = userDaoProvider.get();
    instance.authManager = authManagerProvider.get();
    instance.httpClient = httpClientProvider.get();
  }

  /**
   * The single-field injectors skip the null check that a() performs.
   */
  public static void injectAuthManager(UserInteractorImpl instance, Provider<AuthManager> authManagerProvider) {
    instance.authManager = authManagerProvider.get();
  }

  public static void injectAppConfig(UserInteractorImpl instance, Provider<AppConfig> appConfigProvider) {
    instance.appConfig = appConfigProvider.get();
  }

  public static void injectGlobalPrefs(UserInteractorImpl instance, Provider<SharedPrefsWrapper> globalPrefsProvider) {
    instance.globalPrefs = globalPrefsProvider.get();
  }

  public static void injectUserDao(UserInteractorImpl instance, Provider<UserDao> userDaoProvider) {
    instance.userDao = userDaoProvider.get();
  }

  public static void injectUserPrefs(UserInteractorImpl instance, Provider<SharedPrefsWrapper> userPrefsProvider) {
    instance.userPrefs = userPrefsProvider.get();
  }

  public static void injectHttpClient(UserInteractorImpl instance, Provider<HttpClient> httpClientProvider) {
    instance.httpClient = httpClientProvider.get();
  }
}
