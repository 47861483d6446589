// Stand-in for ExoPlayer 2 (not on Maven Central): reads the duration and tracks from the start of a
// progressive stream's container.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;

public interface ExtractorsFactory {

    /** The SourceInfo found in the first length bytes of data; an IOException when no container is recognised. */
    MediaSource.SourceInfo probe(byte[] data, int length) throws IOException;
}
