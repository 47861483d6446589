/*
 * Copies the two providers' values into ApiInteractorImpl's package-visible fields, either both at
 * once through injectMembers or one at a time through the static helpers. Each get() call is made
 * at injection time, so the instance keeps whatever the providers returned then.
 */
package com.zenvaria.bll.interactor.impl;

import com.zenvaria.bll.cache.CacheEntry;
import com.zenvaria.dal.proxy.net.http.ProxyFactory;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class ApiInteractorMembersInjector
    implements MembersInjector<ApiInteractorImpl>
{   
    private final Provider<CacheEntry> httpClientProvider;
	private final Provider<ProxyFactory> proxyFactoryProvider;
    
    
    /**
     * The providers are only stored here; nothing is fetched until an injection method runs.
     */
    public ApiInteractorMembersInjector(final Provider<CacheEntry> httpClientProvider,
                                        final Provider<ProxyFactory> proxyFactoryProvider
                                       )
    {

        this.httpClientProvider  = httpClientProvider;
		this.proxyFactoryProvider = proxyFactoryProvider;
    }

    /**
     * Static factory with the same argument order as the constructor: the CacheEntry provider
     * first, then the ProxyFactory provider.
     */
    public static MembersInjector<ApiInteractorImpl> create(final Provider<CacheEntry> httpClientProvider,
															final Provider<ProxyFactory> proxyFactoryProvider)
	{
        return new ApiInteractorMembersInjector(httpClientProvider, proxyFactoryProvider
															   );
    }

    /**
     * Sets only httpClient and leaves proxyFactory as it was, so a caller using the single-field
     * helpers must call both.
     */
    public static void injectHttpClient(final ApiInteractorImpl instance, final Provider<CacheEntry> httpClientProvider)
	{
        instance.httpClient = httpClientProvider.get();
    }

	public static void injectProxyFactory(final ApiInteractorImpl instance, final Provider<ProxyFactory> proxyFactoryProvider)
	{
		instance.proxyFactory = proxyFactoryProvider.get();
	}


    @Override
    public void injectMembers(final ApiInteractorImpl instance)
	{
        // Fails fast on a null target before touching either provider.
        if (instance == null)
            throw new NullPointerException("Cannot inject members into a null reference");
        // Fills httpClient first, then proxyFactory; neither assignment depends on the other.
        instance.httpClient  = httpClientProvider.get();
		instance.proxyFactory = proxyFactoryProvider.get();
    }
}
