/*
 * Builds SecondPresenter instances. Each get call constructs one from the viewer Provider, then
 * has the MembersInjector fill its injected fields before returning it. As a result, the
 * presenter's model is still null inside its constructor, and every get call yields a new
 * presenter.
 */
package com.zenvaria.fairy.ui.second;

import dagger.internal.Factory;

import javax.inject.Provider;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import dagger.MembersInjector;

public final class SecondPresenter_Factory implements Factory<SecondPresenter> {
    private final MembersInjector<SecondPresenter> membersInjector;

    /**
     * Read once per get call to supply the constructor's MvpViewer, which must also implement
     * SecondContract.View2 or the constructor's cast fails.
     */
    private final Provider<MvpViewer> viewProvider;

    public SecondPresenter_Factory(
            MembersInjector<SecondPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
        this.membersInjector = membersInjector;
        this.viewProvider = viewProvider;
    }

    @Override
    public SecondPresenter get() {
        // The new presenter's fields are filled by membersInjector.injectMembers, then the
        // presenter is returned.
        SecondPresenter instance = new SecondPresenter(viewProvider.get());
        membersInjector.injectMembers(instance);
        return instance;
    }

    public static Factory<SecondPresenter> create(
            MembersInjector<SecondPresenter> membersInjector, Provider<MvpViewer> viewProvider) {
        return new SecondPresenter_Factory(membersInjector, viewProvider);
    }
}
