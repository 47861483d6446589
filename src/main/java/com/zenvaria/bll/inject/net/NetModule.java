/*
 * Supplies the ProxyFactory that InteractorComponentImpl shares between its API and user
 * interactor injectors; the method itself returns a new one per call.
 */
package com.zenvaria.bll.inject.net;

import com.zenvaria.dal.proxy.net.http.ProxyFactory;

import dagger.Module;
import dagger.Provides;

import app.di.InteractorScope;

@Module
public class NetModule {
    /**
     * Scoped, so each InteractorComponent keeps one ProxyFactory.
     */
    @InteractorScope
    @Provides
    public ProxyFactory provideNet() {
        return new ProxyFactory();
    }
}
