/*
 * Wraps FileModule as a Factory for InteractorComponentImpl. get null-checks the store, while
 * proxyProvideFileStore calls the package-private provider directly.
 */
package com.zenvaria.bll.inject.file;

import com.zenvaria.bll.cache.FileStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FileModuleFactory implements Factory<FileStore> {
    private final FileModule module;

    public FileModuleFactory(FileModule module) {
        this.module = module;
    }

    public static Factory<FileStore> create(FileModule module) {
        return new FileModuleFactory(module);
    }

    public static FileStore proxyProvideFileStore(FileModule instance) {
        // No null check and no memoizing here: each call reads the token again and builds a new
        // FileStore.
        return instance.provideFileStore();
    }

    @Override
    public FileStore get() {
        // A null store throws NullPointerException with this message.
        return Preconditions.checkNotNull(
                module.provideFileStore(),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
