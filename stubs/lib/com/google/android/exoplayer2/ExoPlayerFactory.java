// Stand-in for ExoPlayer 2 (not on Maven Central): creates players.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
                                                    TrackSelector trackSelector) {
        // Uses no load control, unlike ExoPlayer's default one.
        return new SimpleExoPlayer(context, renderersFactory, trackSelector);
    }
}
