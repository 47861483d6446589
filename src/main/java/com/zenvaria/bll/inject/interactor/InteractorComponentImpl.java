/*
 * Wires the interactor graph by hand. The Builder collects or defaults the modules and the
 * required parent component. initialize turns each module factory into a provider, and the two
 * members injectors are built from those providers. Getters and inject methods only delegate to
 * fields set in initialize, which the constructor runs before the instance is returned.
 * Token-dependent objects are not created at build time; they are created on the first get of
 * their providers.
 */
package com.zenvaria.bll.inject.interactor;

import com.zenvaria.bll.inject.application.ApplicationComponent;
import com.zenvaria.bll.inject.cache.CacheEntryModule;
import com.zenvaria.bll.inject.cache.CacheEntryModuleFactory;
import com.zenvaria.bll.inject.cache.CacheStoreModule;
import com.zenvaria.bll.inject.cache.CacheStoreModuleFactory;
import com.zenvaria.bll.inject.db.DbModule;
import com.zenvaria.bll.inject.db.DbModuleFactory;
import com.zenvaria.bll.inject.file.FileModule;
import com.zenvaria.bll.inject.file.FileModuleFactory;
import com.zenvaria.bll.inject.net.NetModule;
import com.zenvaria.bll.inject.net.NetModuleFactory;
import com.zenvaria.bll.inject.prefs.UserPrefsModule;
import com.zenvaria.bll.inject.prefs.UserPrefsModuleFactory;
import com.zenvaria.bll.interactor.impl.ApiInteractorImpl;
import com.zenvaria.bll.interactor.impl.ApiInteractorMembersInjector;
import com.zenvaria.bll.interactor.impl.InteractorMembersInjector;
import com.zenvaria.bll.interactor.impl.UserInteractorImpl;
import com.zenvaria.dal.prefs.SharedPrefsWrapper;

import com.zenvaria.bll.cache.CacheStore;
import com.zenvaria.bll.cache.CacheEntry;
import com.zenvaria.dal.db.Db;
import com.zenvaria.bll.cache.FileStore;
import com.zenvaria.dal.proxy.net.http.ProxyFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import dagger.MembersInjector;

/**
 * Graph for one interactor session. Each scoped provider is memoized, so every interactor injected
 * by one instance shares a single Db, FileStore, caches, ProxyFactory and user prefs. A new
 * component is the only way to get fresh instances, for example ones keyed by a newly stored
 * token.
 */
public final class InteractorComponentImpl implements InteractorComponent {
    private Provider<Db> dbProvider;
    private Provider<FileStore> fileProvider;
    private Provider<CacheStore> cacheStoreProvider;
    /**
     * CacheEntry is injected only into ApiInteractorImpl; no getter exposes it.
     */
    private Provider<CacheEntry> cacheEntryProvider;
    private Provider<ProxyFactory> netProvider;
    private MembersInjector<ApiInteractorImpl> interactorInjector;
    /**
     * Not memoized here; whether repeated gets return one wrapper depends on the parent's
     * getGlobalPrefs.
     */
    private Provider<SharedPrefsWrapper> applicationPrefsProvider;
    /**
     * Same SharedPrefsWrapper type as the global prefs, told apart only by position when passed to
     * the injector.
     */
    private Provider<SharedPrefsWrapper> userPrefsProvider;
    private MembersInjector<UserInteractorImpl> userInteractorInjector;

    private InteractorComponentImpl(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Scoped providers are created before the injectors that capture them; an injector built first
     * would hold null references.
     */
    private void initialize(final Builder builder) {

        this.dbProvider =
                DoubleCheck.provider(DbModuleFactory.create(builder.dbModule));

        // The first get reads the stored token, so the store stays keyed to the token present at
        // that moment for this component's life.
        this.fileProvider =
                DoubleCheck.provider(FileModuleFactory.create(builder.fileModule));

        this.cacheStoreProvider =
                DoubleCheck.provider(CacheStoreModuleFactory.create(builder.cacheStoreModule));

        this.cacheEntryProvider =
                DoubleCheck.provider(CacheEntryModuleFactory.create(builder.cacheEntryModule));

        this.netProvider =
                DoubleCheck.provider(NetModuleFactory.create(builder.netModule));

        // Uses the same memoized CacheEntry and ProxyFactory as every other consumer in this
        // component.
        this.interactorInjector =
                ApiInteractorMembersInjector.create(cacheEntryProvider, netProvider);

        // Reaches the global prefs through the parent component rather than through a module of
        // this graph.
        this.applicationPrefsProvider =
                new ComponentPrefsProvider(builder.applicationComponent);

        // Like the file store, this resolves its name from the token on the first get, not when
        // the component is built.
        this.userPrefsProvider =
                DoubleCheck.provider(UserPrefsModuleFactory.create(builder.userPrefsModule));

        // Arguments are positional: swapping the two prefs providers would still compile but
        // inject global and user prefs into the wrong members. netProvider is the same instance
        // given to the API injector.
        this.userInteractorInjector =
                InteractorMembersInjector.create(
                        fileProvider, applicationPrefsProvider, userPrefsProvider, dbProvider, cacheStoreProvider, netProvider);
    }

    @Override
    public Db getDb() {
        // Repeated calls return the same Db for this component instance.
        return dbProvider.get();
    }

    @Override
    public CacheStore getCacheStore() {
        return cacheStoreProvider.get();
    }

    @Override
    public void injectInteractor(ApiInteractorImpl apiInteractor) {
        // Fills the API interactor from the cache entry and network providers set in initialize.
        interactorInjector.injectMembers(apiInteractor);
    }

    @Override
    public FileStore getFileStore() {
        return fileProvider.get();
    }

    @Override
    public void injectUserInteractor(UserInteractorImpl interactor) {
        // Draws on all six providers passed to InteractorMembersInjector, including the parent's
        // global prefs.
        userInteractorInjector.injectMembers(interactor);
    }

    public static final class Builder {
        private DbModule dbModule;
        private FileModule fileModule;
        private CacheStoreModule cacheStoreModule;
        private CacheEntryModule cacheEntryModule;
        private NetModule netModule;
        private UserPrefsModule userPrefsModule;
        private ApplicationComponent applicationComponent;

        private Builder() {
        }

        /**
         * Unset modules get defaults here. Calling build again on the same builder reuses those
         * modules but creates new providers, so the two components share no scoped instances.
         */
        public InteractorComponent build() {
            if (dbModule == null) {
                this.dbModule = new DbModule();
            }
            if (fileModule == null) {
                this.fileModule = new FileModule();
            }
            if (cacheStoreModule == null) {
                this.cacheStoreModule = new CacheStoreModule();
            }
            if (cacheEntryModule == null) {
                this.cacheEntryModule = new CacheEntryModule();
            }
            if (netModule == null) {
                this.netModule = new NetModule();
            }
            if (userPrefsModule == null) {
                this.userPrefsModule = new UserPrefsModule();
            }
            // The parent component cannot be defaulted and must be supplied.
            if (applicationComponent == null) {
                throw new IllegalStateException(ApplicationComponent.class.getCanonicalName() + " must be set");
            }
            return new InteractorComponentImpl(this);
        }

        /**
         * Setters reject null at once with NullPointerException; a later call for the same module
         * replaces the earlier one.
         */
        public Builder applicationComponent(ApplicationComponent applicationComponent) {
            this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
            return this;
        }

        public Builder cacheStoreModule(CacheStoreModule cacheStoreModule) {
            this.cacheStoreModule = Preconditions.checkNotNull(cacheStoreModule);
            return this;
        }

        public Builder dbModule(DbModule dbModule) {
            this.dbModule = Preconditions.checkNotNull(dbModule);
            return this;
        }

        public Builder fileModule(FileModule fileModule) {
            this.fileModule = Preconditions.checkNotNull(fileModule);
            return this;
        }

        public Builder netModule(NetModule netModule) {
            this.netModule = Preconditions.checkNotNull(netModule);
            return this;
        }

        public Builder userPrefsModule(UserPrefsModule userPrefsModule) {
            this.userPrefsModule = Preconditions.checkNotNull(userPrefsModule);
            return this;
        }

        public Builder cacheEntryModule(CacheEntryModule cacheEntryModule) {
            this.cacheEntryModule = Preconditions.checkNotNull(cacheEntryModule);
            return this;
        }
    }

    // Supplies the global prefs exposed by the parent application component.
    private static class ComponentPrefsProvider implements Provider<SharedPrefsWrapper> {
        /**
         * Held by reference, so every get goes back to this parent.
         */
        private final ApplicationComponent applicationComponent;

        ComponentPrefsProvider(ApplicationComponent applicationComponent) {
            this.applicationComponent = applicationComponent;
        }

        @Override
        public SharedPrefsWrapper get() {
            // A null from the parent throws NullPointerException instead of reaching the user
            // interactor.
            return Preconditions.checkNotNull(
                    applicationComponent.getGlobalPrefs(),
                    "Cannot return null from a non-@Nullable component method");
        }
    }
}
