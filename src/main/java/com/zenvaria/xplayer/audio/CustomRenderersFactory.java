/*
 * Builds ExoPlayer renderers whose audio goes through LoudnessNormalizingProcessor and a
 * DefaultAudioSink that takes its capabilities from AudioCapabilitiesCache.
 * DefaultRenderersFactory gets the processor array from buildAudioProcessors and passes it into
 * buildAudioRenderers. With extensions off, a single MediaCodec audio renderer is added; any other
 * extension mode is left to the superclass.
 */
package com.zenvaria.xplayer.audio;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

import java.util.ArrayList;

/**
 * 自定义渲染工厂，添加音量归一化处理。
 *
 * <p>本工厂通过 {@link AudioCapabilitiesCache} 复用缓存的音频能力，
 * 渲染器重建时不再重新查询。
 */
public class CustomRenderersFactory extends DefaultRenderersFactory {

    public CustomRenderersFactory(Context context) {
        super(context);
    }

    /**
     * Each call returns a new array holding a new processor, so every renderer set gets its own
     * gain and average-level state.
     */
    @Override
    protected AudioProcessor[] buildAudioProcessors() {
        // 只使用音量归一化处理器
        return new AudioProcessor[]{new LoudnessNormalizingProcessor()};
    }

    @Override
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
        // In every extension mode other than off, the superclass builds the audio renderers from
        // the same processor array, and the cached capabilities are not used.
        if (extensionRendererMode != EXTENSION_RENDERER_MODE_OFF) {
            // 使用父类的默认实现处理扩展模式
            super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector, drmSessionManager,
                    enableDecoderFallback, enableFloatOutput, audioProcessors, eventHandler,
                    eventListener, out);
            return;
        }

        // 只添加 MediaCodec 音频渲染器，音频能力从进程级缓存中复用。
        out.add(new MediaCodecAudioRenderer(
                context,
                mediaCodecSelector,
                drmSessionManager,
                enableDecoderFallback,
                enableFloatOutput,
                eventHandler,
                eventListener,
                new DefaultAudioSink(
                        AudioCapabilitiesCache.getCapabilities(context),
                        audioProcessors)));
    }
}
