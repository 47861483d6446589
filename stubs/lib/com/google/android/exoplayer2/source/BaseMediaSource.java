// Stand-in for ExoPlayer 2 (not on Maven Central): base of the media sources, with the read they share.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class BaseMediaSource implements MediaSource {

    /** Reads the start of the resource at uri, up to limit bytes (less when it ends earlier). */
    protected static byte[] readStart(DataSource.Factory factory, Uri uri, int limit) throws IOException {
        DataSource dataSource = factory.createDataSource();
        try {
            dataSource.open(new DataSpec(uri));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            while (out.size() < limit) {
                int read = dataSource.read(buffer, 0, Math.min(buffer.length, limit - out.size()));
                if (read == C.RESULT_END_OF_INPUT) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            dataSource.close();
        }
    }
}
