// Stand-in for ExoPlayer 2 (not on Maven Central): a single-file stream (MP4, TS, ...) read through a
// data source; its container header gives duration and tracks.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ProgressiveMediaSource extends BaseMediaSource {

    /** How much of the stream is read to find its header. */
    private static final int PROBE_LIMIT = 1024 * 1024;

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;
        private final ExtractorsFactory extractorsFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this(dataSourceFactory, new DefaultExtractorsFactory());
        }

        public Factory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri, dataSourceFactory, extractorsFactory);
        }
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;

    private ProgressiveMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public SourceInfo prepareSource() throws IOException {
        // Only the first megabyte is probed, so an MP4 whose moov box lies past it gives no
        // duration or tracks here, whereas ExoPlayer's MP4 extractor seeks to that box.
        byte[] data = readStart(dataSourceFactory, uri, PROBE_LIMIT);
        if (data.length == 0) {
            throw new IOException("Empty stream: " + uri);
        }
        return extractorsFactory.probe(data, data.length);
    }
}
