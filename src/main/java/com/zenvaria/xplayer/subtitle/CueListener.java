/*
 * Callback through which a list of subtitle cues is handed over for display.
 */
package com.zenvaria.xplayer.subtitle;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

public interface CueListener {
    void onCues(List<Cue> cues);
}
