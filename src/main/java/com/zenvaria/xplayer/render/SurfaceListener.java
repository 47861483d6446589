/*
 * Callbacks a render view uses to report surface lifecycle and size, and to ask what size to
 * measure itself.
 */
package com.zenvaria.xplayer.render;

import android.view.Surface;

public interface SurfaceListener {

    void onSurfaceCreated(Surface surface);

    boolean onSurfaceDestroyed(Surface surface);

    void onSurfaceSizeChanged(Surface surface, int width, int height);

    void onSurfaceUpdated(Surface surface);

    int[] getRenderViewSize();
}
