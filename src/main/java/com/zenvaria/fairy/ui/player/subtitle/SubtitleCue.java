package com.zenvaria.fairy.ui.player.subtitle;

/** Immutable subtitle cue loaded from a subtitle track. */
public final class SubtitleCue {
    /**
     * Times are in milliseconds. A cue is active while startTime <= position < endTime.
     */
    public final long startTime;
    public final long endTime;
    public final String text;

    public SubtitleCue(long startTime, long endTime, String text) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }
}
