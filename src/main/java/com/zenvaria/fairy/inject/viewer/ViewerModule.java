/*
 * Ties the viewer graph to one MvpViewer through a weak reference, so the module does not keep
 * that viewer from being collected; both providers read the reference at call time and return null
 * once it has been cleared.
 */
package com.zenvaria.fairy.inject.viewer;

import android.content.Context;

import android.support.annotation.Nullable;
import app.di.FragmentScope;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import dagger.Module;
import dagger.Provides;

@FragmentScope
@Module
public class ViewerModule {
    private WeakReference<MvpViewer> viewerRef;

    /**
     * constructor .
     */
    public ViewerModule(MvpViewer viewer) {
        viewerRef = new WeakReference<>(viewer);
    }

    /**
     * provide context.
     */
    @Nullable
    @Provides
    public Context provideContext() {
        Reference<MvpViewer> ref = viewerRef;
        if (ref != null) {
            MvpViewer viewer = ref.get();
            if (viewer != null) {
                // The context comes from the viewer's getContext2(), so it is available only while
                // the viewer is still reachable.
                return viewer.getContext2();
            }
        }
        return null;
    }

    @Provides
    public MvpViewer provideViewer() {
        return viewerRef == null ? null : viewerRef.get();
    }

}
