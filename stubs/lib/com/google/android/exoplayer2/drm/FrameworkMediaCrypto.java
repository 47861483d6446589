// Stand-in for ExoPlayer 2 (not on Maven Central): the platform media crypto type (the app plays no DRM content).
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {

    private FrameworkMediaCrypto() {
    }
}
