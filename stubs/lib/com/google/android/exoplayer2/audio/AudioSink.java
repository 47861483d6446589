// Stand-in for ExoPlayer 2 (not on Maven Central): where an audio renderer writes its output.
package com.google.android.exoplayer2.audio;

public interface AudioSink {
}
