// Stand-in for ExoPlayer 2 (not on Maven Central): the audio renderer, a device that keeps its sink and
// reports its track type.
package com.google.android.exoplayer2.audio;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

public class MediaCodecAudioRenderer implements Renderer {

    private final AudioSink audioSink;

    /**
     * The other arguments are ignored here, whereas the real renderer uses them to run a
     * MediaCodec decoder.
     */
    public MediaCodecAudioRenderer(Context context, MediaCodecSelector mediaCodecSelector,
                                   DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                   boolean enableDecoderFallback, boolean enableFloatOutput,
                                   Handler eventHandler, AudioRendererEventListener eventListener,
                                   AudioSink audioSink) {
        this.audioSink = audioSink;
    }

    @Override
    public int getTrackType() {
        return C.TRACK_TYPE_AUDIO;
    }
}
