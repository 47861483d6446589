// Stand-in for ExoPlayer 2 (not on Maven Central): builds the renderers of a player.
package com.google.android.exoplayer2;

import android.os.Handler;

public interface RenderersFactory {

    Renderer[] createRenderers(Handler eventHandler);
}
