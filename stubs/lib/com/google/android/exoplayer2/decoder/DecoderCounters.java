// Stand-in for ExoPlayer 2 (not on Maven Central): frame counters of a decoder. The stand-in's renderers
// decode nothing, so a player has none to give (getVideoDecoderCounters returns null).
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {

    public int renderedOutputBufferCount;
    public int droppedBufferCount;

    /** Makes counter writes from the playback thread visible to the reading thread. */
    public synchronized void ensureUpdated() {
    }
}
