// Stand-in for ExoPlayer 2 (not on Maven Central): DRM session manager type (the app plays no DRM content).
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T> {
}
