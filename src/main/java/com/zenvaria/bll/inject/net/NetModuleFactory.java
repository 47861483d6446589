package com.zenvaria.bll.inject.net;

import net.HttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetModuleFactory implements Factory<HttpClient> {
    private final NetModule module;

    public NetModuleFactory(NetModule module) {
        this.module = module;
    }

    public static Factory<HttpClient> create(NetModule module) {
        return new NetModuleFactory(module);
    }

    @Override
    public HttpClient get() {
        // A null from the module throws NullPointerException, because the provider method is not
        // @Nullable.
        return Preconditions.checkNotNull(
                module.provideNet(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
