// Stand-in for ExoPlayer 2 (not on Maven Central): reads a file of the app's assets
// (asset:///path, file:///android_asset/path, or a URI whose path names the asset).
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;

public final class AssetDataSource extends BaseDataSource {

    private final AssetManager assetManager;
    private Uri uri;
    private InputStream inputStream;
    private long bytesRemaining;

    public AssetDataSource(Context context) {
        super(false);
        this.assetManager = context.getAssets();
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.startsWith("/android_asset/")) {
            path = path.substring(15);
        } else if (path.startsWith("/")) {
            path = path.substring(1);
        }
        transferInitializing(dataSpec);
        // An IOException from the asset manager propagates unchanged here. ExoPlayer wraps it in
        // AssetDataSourceException.
        inputStream = assetManager.open(path, AssetManager.ACCESS_RANDOM);
        long skipped = inputStream.skip(dataSpec.position);
        if (skipped < dataSpec.position) {
            throw new java.io.EOFException();
        }
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesRemaining = dataSpec.length;
        } else {
            int available = inputStream.available();
            bytesRemaining = available == Integer.MAX_VALUE ? C.LENGTH_UNSET : available;
        }
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int toRead = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(bytesRemaining, readLength);
        int read = inputStream.read(buffer, offset, toRead);
        // Running out before the expected length returns end of input here, where ExoPlayer throws
        // a wrapped EOFException.
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        if (inputStream != null) {
            try {
                inputStream.close();
            } finally {
                inputStream = null;
                transferEnded();
            }
        }
    }
}
