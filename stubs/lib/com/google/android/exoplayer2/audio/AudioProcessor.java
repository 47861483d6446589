// Stand-in for ExoPlayer 2 (not on Maven Central): a step in the audio output chain (PCM in, PCM out).
// The stand-in's renderers decode no audio, so no samples are fed to the chain.
package com.google.android.exoplayer2.audio;

public interface AudioProcessor {

    final class AudioFormat {

        public static final AudioFormat NOT_SET = new AudioFormat(-1, -1, -1);

        public final int sampleRate;
        public final int channelCount;
        public final int encoding;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
        }
    }

    final class UnhandledAudioFormatException extends Exception {

        public UnhandledAudioFormatException(AudioFormat inputAudioFormat) {
            super("Unhandled format: " + inputAudioFormat.sampleRate + " Hz, " + inputAudioFormat.channelCount
                    + " channels in encoding " + inputAudioFormat.encoding);
        }
    }
}
