/*
 * Contract for a view that supplies a video surface: attach to a container, report surface events
 * to a listener, snapshot, and release.
 */
package com.zenvaria.xplayer.render;

import android.graphics.Bitmap;
import android.view.ViewGroup;

public interface RenderView {

    void setSurfaceListener(SurfaceListener listener);

    /**
     * 截取当前画面，截不到时返回 null。
     */
    Bitmap snapshot();

    void attachTo(ViewGroup container);

    void detachFrom(ViewGroup container);

    void release();

    ViewGroup.LayoutParams getLayoutParams();

    void requestLayout();
}
