// Stand-in for ExoPlayer 2 (not on Maven Central): the audio sink with its capabilities and processor
// chain. The stand-in's renderers decode no audio, so no samples reach it.
package com.google.android.exoplayer2.audio;

public final class DefaultAudioSink implements AudioSink {

    private final AudioCapabilities audioCapabilities;
    private final AudioProcessor[] audioProcessors;

    public DefaultAudioSink(AudioCapabilities audioCapabilities, AudioProcessor[] audioProcessors) {
        this.audioCapabilities = audioCapabilities;
        this.audioProcessors = audioProcessors;
    }
}
