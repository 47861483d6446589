/*
 * Dagger factory for VideoListPresenter: get() calls the constructor with the viewer from
 * viewerProvider, then runs the members injector to fill the repository field.
 */
package com.zenvaria.fairy.ui.list;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import dagger.internal.Factory;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class VideoListPresenter_Factory implements Factory<VideoListPresenter> {

    private final MembersInjector<VideoListPresenter> membersInjector;
    private final Provider<MvpViewer> viewerProvider;

    public VideoListPresenter_Factory(MembersInjector<VideoListPresenter> membersInjector,
                                      Provider<MvpViewer> viewerProvider) {
        this.membersInjector = membersInjector;
        this.viewerProvider = viewerProvider;
    }

    @Override
    public VideoListPresenter get() {
        VideoListPresenter instance = new VideoListPresenter(viewerProvider.get());
        // Field injection must follow construction, so repository is still null while the
        // constructor runs.
        membersInjector.injectMembers(instance);
        return instance;
    }

    /**
     * Returns a new factory on each call; it keeps both providers and creates a fresh presenter on
     * every get().
     */
    public static Factory<VideoListPresenter> create(MembersInjector<VideoListPresenter> membersInjector,
                                                     Provider<MvpViewer> viewerProvider) {
        return new VideoListPresenter_Factory(membersInjector, viewerProvider);
    }

}
