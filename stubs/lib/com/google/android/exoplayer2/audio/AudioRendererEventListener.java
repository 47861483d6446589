// Stand-in for ExoPlayer 2 (not on Maven Central): listener type for audio renderer events.
package com.google.android.exoplayer2.audio;

public interface AudioRendererEventListener {
}
