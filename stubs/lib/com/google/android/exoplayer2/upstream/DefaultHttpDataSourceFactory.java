// Stand-in for ExoPlayer 2 (not on Maven Central): makes HTTP data sources on the platform's
// HttpURLConnection (the app's fallback when its own OkHttp client can't be built).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DefaultHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final String userAgent;
    private final TransferListener listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis,
                                        int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        UrlConnectionDataSource dataSource = new UrlConnectionDataSource(defaultRequestProperties);
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }

    private final class UrlConnectionDataSource extends BaseDataSource implements HttpDataSource {

        private final RequestProperties defaultRequestProperties;
        private final RequestProperties requestProperties = new RequestProperties();
        private HttpURLConnection connection;
        private InputStream inputStream;
        private long bytesRemaining;

        UrlConnectionDataSource(RequestProperties defaultRequestProperties) {
            super(true);
            this.defaultRequestProperties = defaultRequestProperties;
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            transferInitializing(dataSpec);
            try {
                URL url = new URL(dataSpec.uri.toString());
                // HttpURLConnection follows redirects only within one protocol; one more hop covers
                // http <-> https when allowed.
                for (int redirects = 0; ; redirects++) {
                    connection = connect(url, dataSpec);
                    int code = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    // When cross-protocol redirects are allowed, ExoPlayer turns off
                    // HttpURLConnection's redirect following and follows each hop itself. Here the
                    // connection still follows same-protocol hops, and this loop adds at most five
                    // more.
                    if (allowCrossProtocolRedirects && redirects < 5 && location != null
                            && (code == 301 || code == 302 || code == 303 || code == 307 || code == 308)) {
                        connection.disconnect();
                        url = new URL(url, location);
                        continue;
                    }
                    break;
                }
                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode > 299) {
                    Map<String, List<String>> headers = connection.getHeaderFields();
                    String message = connection.getResponseMessage();
                    closeConnection();
                    throw new InvalidResponseCodeException(responseCode, message, headers, dataSpec);
                }
                inputStream = connection.getInputStream();
                long skip = responseCode == 200 ? dataSpec.position : 0;
                while (skip > 0) {
                    long skipped = inputStream.skip(skip);
                    if (skipped <= 0) throw new java.io.EOFException();
                    skip -= skipped;
                }
                if (dataSpec.length != C.LENGTH_UNSET) {
                    bytesRemaining = dataSpec.length;
                } else {
                    // Only Content-Length is consulted. ExoPlayer also derives the length from a
                    // Content-Range header when Content-Length is missing.
                    long contentLength = connection.getContentLengthLong();
                    bytesRemaining = contentLength < 0 ? C.LENGTH_UNSET
                            : contentLength - (responseCode == 200 ? dataSpec.position : 0);
                }
            } catch (HttpDataSourceException e) {
                throw e;
            } catch (IOException e) {
                closeConnection();
                throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec,
                        HttpDataSourceException.TYPE_OPEN);
            }
            transferStarted(dataSpec);
            return bytesRemaining;
        }

        private HttpURLConnection connect(URL url, DataSpec dataSpec) throws IOException {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(connectTimeoutMillis);
            c.setReadTimeout(readTimeoutMillis);
            c.setInstanceFollowRedirects(true);
            for (Map.Entry<String, String> e : defaultRequestProperties.getSnapshot().entrySet()) {
                c.setRequestProperty(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, String> e : requestProperties.getSnapshot().entrySet()) {
                c.setRequestProperty(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, String> e : dataSpec.httpRequestHeaders.entrySet()) {
                c.setRequestProperty(e.getKey(), e.getValue());
            }
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) {
                    range += dataSpec.position + dataSpec.length - 1;
                }
                c.setRequestProperty("Range", range);
            }
            if (userAgent != null) {
                c.setRequestProperty("User-Agent", userAgent);
            }
            if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
                c.setRequestProperty("Accept-Encoding", "identity");
            }
            c.setRequestMethod(dataSpec.getHttpMethodString());
            if (dataSpec.httpBody != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(dataSpec.httpBody);
            }
            c.connect();
            return c;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
            if (readLength == 0) {
                return 0;
            }
            if (bytesRemaining != C.LENGTH_UNSET) {
                if (bytesRemaining == 0) {
                    return C.RESULT_END_OF_INPUT;
                }
                readLength = (int) Math.min(readLength, bytesRemaining);
            }
            try {
                int read = inputStream.read(buffer, offset, readLength);
                // End of stream before the expected length returns end of input here. ExoPlayer
                // throws an EOFException instead.
                if (read == -1) {
                    return C.RESULT_END_OF_INPUT;
                }
                if (bytesRemaining != C.LENGTH_UNSET) {
                    bytesRemaining -= read;
                }
                bytesTransferred(read);
                return read;
            } catch (IOException e) {
                // The exception carries no DataSpec here. ExoPlayer attaches the open DataSpec to
                // read errors.
                throw new HttpDataSourceException(e, null, HttpDataSourceException.TYPE_READ);
            }
        }

        @Override
        public Uri getUri() {
            return connection == null ? null : Uri.parse(connection.getURL().toString());
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
        }

        @Override
        public int getResponseCode() {
            try {
                return connection == null ? -1 : connection.getResponseCode();
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public void setRequestProperty(String name, String value) {
            requestProperties.set(name, value);
        }

        @Override
        public void clearRequestProperty(String name) {
            requestProperties.remove(name);
        }

        @Override
        public void clearAllRequestProperties() {
            requestProperties.clear();
        }

        @Override
        public void close() {
            boolean wasOpen = inputStream != null;
            closeConnection();
            if (wasOpen) {
                transferEnded();
            }
        }

        private void closeConnection() {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ignored) {
            }
            inputStream = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
