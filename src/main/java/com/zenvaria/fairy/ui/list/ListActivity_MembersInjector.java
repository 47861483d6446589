/*
 * Sets ListActivity's presenter field from a Provider, calling get() once per injection. create
 * wraps the provider, injectMembers throws NullPointerException for a null instance, and the
 * static injectPresenter makes the same assignment without that check.
 */
package com.zenvaria.fairy.ui.list;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class ListActivity_MembersInjector implements MembersInjector<ListActivity> {
	
	private final Provider<VideoListPresenter> presenterProvider;
	
    public ListActivity_MembersInjector(Provider<VideoListPresenter> presenterProvider) {
    	this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<ListActivity> create(Provider<VideoListPresenter> presenterProvider) {
      return new ListActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(ListActivity instance) {
      if (instance == null) {
        throw new NullPointerException("Cannot inject members into a null reference");
      } else {
    	  instance.presenter = presenterProvider.get();
      }
    }

	public static void injectPresenter(ListActivity instance, Provider<VideoListPresenter> presenterProvider) {
		instance.presenter = presenterProvider.get();
	}
	
}
