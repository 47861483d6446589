package com.zenvaria.fairy.ui.list;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import dagger.internal.Factory;
import dagger.internal.j_2;

import javax.inject.Provider;

import o2.g_2;

/**
 * Creates a new presenter on every get(). repository is not a constructor argument and is set only
 * by the members injector, so the constructor must not use it.
 */
public final class VideoListPresenter_Factory implements Factory<VideoListPresenter> {

    private final g_2<VideoListPresenter> membersInjector;
    private final Provider<MvpViewer> viewerProvider;

    public VideoListPresenter_Factory(g_2<VideoListPresenter> membersInjector,
                                      Provider<MvpViewer> viewerProvider) {
        this.membersInjector = membersInjector;
        this.viewerProvider = viewerProvider;
    }

    @Override
    public VideoListPresenter get() {
        return j_2.b(membersInjector, new VideoListPresenter(viewerProvider.get()));
    }

    public static Factory<VideoListPresenter> create(g_2<VideoListPresenter> membersInjector,
                                                     Provider<MvpViewer> viewerProvider) {
        return new VideoListPresenter_Factory(membersInjector, viewerProvider);
    }

}
