/*
 * Adapts NetModule to Dagger's Factory so the interactor component can memoize it with
 * DoubleCheck.
 */
package com.zenvaria.bll.inject.net;

import com.zenvaria.dal.proxy.net.http.ProxyFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetModuleFactory implements Factory<ProxyFactory> {
    private final NetModule module;

    public NetModuleFactory(NetModule module) {
        this.module = module;
    }

    public static Factory<ProxyFactory> create(NetModule module) {
        return new NetModuleFactory(module);
    }

    @Override
    public ProxyFactory get() {
        // A null from the module throws NullPointerException with this message instead of being
        // returned.
        return Preconditions.checkNotNull(
                module.provideNet(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
