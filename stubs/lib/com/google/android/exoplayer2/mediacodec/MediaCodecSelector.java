// Stand-in for ExoPlayer 2 (not on Maven Central): the codec choice handed to MediaCodec renderers. The
// stand-in's renderers decode nothing, so it carries no behaviour.
package com.google.android.exoplayer2.mediacodec;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
