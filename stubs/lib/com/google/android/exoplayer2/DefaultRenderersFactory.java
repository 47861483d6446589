// Stand-in for ExoPlayer 2 (not on Maven Central): the renderer set of a player - one video, the audio
// renderers of buildAudioRenderers, one text renderer. The renderers are devices: they hold their
// configuration and report their track type; no decoding happens here.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

import java.util.ArrayList;

public class DefaultRenderersFactory implements RenderersFactory {

    public static final int EXTENSION_RENDERER_MODE_OFF = 0;

    private final Context context;
    /**
     * Fixed at off with no setter in this stub, where ExoPlayer lets callers choose the extension
     * renderer mode.
     */
    private final int extensionRendererMode = EXTENSION_RENDERER_MODE_OFF;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler) {
        ArrayList<Renderer> renderers = new ArrayList<>();
        // The video and text renderers here only report their track type, and no metadata or
        // camera-motion renderer is added as ExoPlayer adds them.
        renderers.add(() -> C.TRACK_TYPE_VIDEO);
        buildAudioRenderers(context, extensionRendererMode, MediaCodecSelector.DEFAULT, null,
                false, false, buildAudioProcessors(), eventHandler, null, renderers);
        renderers.add(() -> C.TRACK_TYPE_TEXT);
        return renderers.toArray(new Renderer[0]);
    }

    protected AudioProcessor[] buildAudioProcessors() {
        return new AudioProcessor[0];
    }

    protected void buildAudioRenderers(
            Context context,
            int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector,
            DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
            boolean enableDecoderFallback,
            boolean enableFloatOutput,
            AudioProcessor[] audioProcessors,
            Handler eventHandler,
            AudioRendererEventListener eventListener,
            ArrayList<Renderer> out) {
        out.add(new MediaCodecAudioRenderer(context, mediaCodecSelector, drmSessionManager,
                enableDecoderFallback, enableFloatOutput, eventHandler, eventListener,
                new DefaultAudioSink(AudioCapabilities.getCapabilities(context), audioProcessors)));
    }
}
