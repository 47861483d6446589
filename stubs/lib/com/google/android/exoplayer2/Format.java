// Stand-in for ExoPlayer 2 (not on Maven Central): the description of one track, as far as a stream's
// playlist or container header tells it.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.video.ColorInfo;

public final class Format {

    public static final int NO_VALUE = -1;

    public final String label;
    public final String language;
    public final String sampleMimeType;
    public final String codecs;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int channelCount;
    public final ColorInfo colorInfo = null;

    public Format(String label, String language, String sampleMimeType, String codecs, int bitrate,
                  int width, int height, float frameRate, int channelCount) {
        this.label = label;
        this.language = language;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.channelCount = channelCount;
    }

    /** The track type of this format, from the top-level type of its MIME type. */
    public int getTrackType() {
        if (sampleMimeType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        }
        if (sampleMimeType.startsWith("video/")) {
            return C.TRACK_TYPE_VIDEO;
        }
        if (sampleMimeType.startsWith("audio/")) {
            return C.TRACK_TYPE_AUDIO;
        }
        if (sampleMimeType.startsWith("text/") || sampleMimeType.startsWith("application/")) {
            return C.TRACK_TYPE_TEXT;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }

    @Override
    public String toString() {
        return "Format(" + label + ", " + language + ", " + sampleMimeType + ", " + codecs + ", "
                + bitrate + ", [" + width + ", " + height + ", " + frameRate + "], [" + channelCount + "])";
    }
}
