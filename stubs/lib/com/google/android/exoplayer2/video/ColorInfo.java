// Stand-in for ExoPlayer 2 (not on Maven Central): colour information of a video format. The stand-in's
// sources never read it from a stream, so Format.colorInfo stays null.
package com.google.android.exoplayer2.video;

public final class ColorInfo {

    public int colorSpace;
    public int colorTransfer;
}
