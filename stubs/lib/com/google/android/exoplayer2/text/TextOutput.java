// Stand-in for ExoPlayer 2 (not on Maven Central): receives the cues a text renderer shows.
package com.google.android.exoplayer2.text;

import java.util.List;

public interface TextOutput {

    void onCues(List<Cue> cues);
}
