package com.zenvaria.bll.inject.net;

import net.HttpClient;

import dagger.Module;
import dagger.Provides;

import scope.InteractorScope;

@Module
public class NetModule {
    /**
     * Scoped, so each InteractorComponent keeps one HttpClient.
     */
    @InteractorScope
    @Provides
    public HttpClient provideNet() {
        return new HttpClient();
    }
}
