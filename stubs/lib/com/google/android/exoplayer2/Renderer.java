// Stand-in for ExoPlayer 2 (not on Maven Central): one renderer of a player (video, audio or text).
package com.google.android.exoplayer2;

public interface Renderer {

    /** One of the C.TRACK_TYPE_* constants. */
    int getTrackType();
}
