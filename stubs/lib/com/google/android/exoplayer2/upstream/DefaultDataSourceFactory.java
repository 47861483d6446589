// Stand-in for ExoPlayer 2 (not on Maven Central): makes data sources that read by the URI's scheme -
// http(s) through the given factory, asset:// and file:///android_asset/ from the app's assets, other
// paths from the file system.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final TransferListener listener;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new SchemeDataSource();
    }

    private final class SchemeDataSource implements DataSource {

        private DataSource dataSource;

        /**
         * Listeners added here are ignored, so only the factory's listener reaches the inner
         * sources. ExoPlayer's DefaultDataSource forwards added listeners to them.
         */
        @Override
        public void addTransferListener(TransferListener transferListener) {
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            String scheme = dataSpec.uri.getScheme();
            String path = dataSpec.uri.getPath();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                dataSource = baseDataSourceFactory.createDataSource();
            } else if ("asset".equals(scheme) || (path != null && path.startsWith("/android_asset/"))) {
                dataSource = new AssetDataSource(context);
            } else {
                dataSource = new FileDataSource();
            }
            if (listener != null) {
                dataSource.addTransferListener(listener);
            }
            return dataSource.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return dataSource.read(buffer, offset, readLength);
        }

        @Override
        public Uri getUri() {
            return dataSource == null ? null : dataSource.getUri();
        }

        @Override
        public void close() throws IOException {
            if (dataSource != null) {
                try {
                    dataSource.close();
                } finally {
                    dataSource = null;
                }
            }
        }
    }

    private static final class FileDataSource extends BaseDataSource {

        private RandomAccessFile file;
        private Uri uri;
        private long bytesRemaining;

        FileDataSource() {
            super(false);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            transferInitializing(dataSpec);
            file = new RandomAccessFile(uri.getPath(), "r");
            file.seek(dataSpec.position);
            bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? file.length() - dataSpec.position : dataSpec.length;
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
            int read = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
            if (read > 0) {
                bytesRemaining -= read;
                bytesTransferred(read);
            }
            return read < 0 ? C.RESULT_END_OF_INPUT : read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() throws IOException {
            uri = null;
            if (file != null) {
                try {
                    file.close();
                } finally {
                    file = null;
                    transferEnded();
                }
            }
        }
    }
}
