/*
 * Streams media bytes for ExoPlayer through one lazily built OkHttp client shared by the whole
 * process, following the HttpDataSource open, read, close contract. Factory.create fetches the
 * shared client and yields null when it cannot be built. Each data source the factory creates
 * carries the factory's user agent and listener, plus the default request properties handed in by
 * the base factory. open builds a request from layered headers and a byte range, runs it
 * synchronously, rejects non-2xx codes and missing bodies, then records how many bytes to skip and
 * how many to expect. read first discards any bytes still to skip, then reads at most the expected
 * remainder; close ends the transfer and drops the response.
 */
package com.zenvaria.xplayer.player;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.zenvaria.support.request.LegacyTlsCompat;
import com.zenvaria.support.request.net.NetHooks;
import com.zenvaria.support.util.DiagLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 用 App 自己的 OkHttp 取流的 {@link HttpDataSource}（硬解网络）。
 * 共享 client 建不出来时 {@link Factory#create} 返回 null，调用方改用系统网络。
 */
public final class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

    /** 全局共享的 OkHttpClient，懒建。 */
    private static volatile OkHttpClient sharedClient;
    /**
     * Scratch buffer shared by every instance for discarding skipped bytes; skipInternal locks on
     * it, so skips on different sources take turns using it.
     */
    private static final byte[] READ_BUFFER = new byte[4096];

    /** 连接 / 读取超时（8s） */
    private static final int CONNECT_TIMEOUT_MILLIS = 8 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 8 * 1000;

    /** 请求未带 Accept-Language 时补的默认值。 */
    public static final String DEFAULT_ACCEPT_LANGUAGE = "zh-CN,zh;q=0.9";

    /** 共享 OkHttp：LegacyTlsCompat + 8s 超时 + 跟随重定向 + 仅 HTTP/1.1，最后挂 NetHooks.guardLast。
     * 建不出来返回 null。 */
    public static OkHttpClient getSharedClient() {
        // Double-checked locking: the volatile field is read once without the lock for the common
        // already-built case, then re-checked under the class lock so only one thread builds the
        // client.
        OkHttpClient c = sharedClient;
        if (c != null) return c;
        synchronized (OkHttpDataSource.class) {
            if (sharedClient == null) {
                try {
                    OkHttpClient.Builder b = LegacyTlsCompat.applyWithNewRoots(new OkHttpClient.Builder());
                    b.connectTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    b.readTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    b.writeTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    b.followRedirects(true);
                    b.followSslRedirects(true);
                    b.protocols(Collections.singletonList(Protocol.HTTP_1_1));  // 只用 HTTP/1.1
                    NetHooks.guardLast(b);
                    sharedClient = b.build();
                    DiagLog.log("player", "硬解网络：OkHttp（App DNS）");
                } catch (Throwable t) {
                    // 返回 null，由调用方回退系统网络
                    DiagLog.logWithThrowable("player", "硬解网络 OkHttp 建不出来，用系统网络", t);
                    // Returning here leaves sharedClient null, so a later call tries to build the
                    // client again instead of remembering the failure.
                    return null;
                }
            }
            return sharedClient;
        }
    }

    // ---------------- 实现 ----------------
    private final OkHttpClient callFactory;
    private final String userAgent;
    private final RequestProperties defaultRequestProperties;
    /**
     * Per-instance headers set through setRequestProperty; makeRequest applies them after the
     * factory defaults, so a header of the same name here wins.
     */
    private final RequestProperties requestProperties = new RequestProperties();

    /**
     * Per-open state: replaced by each open call and read by read, getUri, getResponseHeaders and
     * getResponseCode.
     */
    private DataSpec dataSpec;
    private Response response;
    private InputStream responseStream;
    private boolean opened;
    /**
     * bytesToSkip is how many leading body bytes to discard, bytesRemaining how many bytes this
     * open should deliver (or C.LENGTH_UNSET), and bytesSkipped and bytesRead the progress against
     * each.
     */
    private long bytesToSkip;
    private long bytesRemaining;
    private long bytesSkipped;
    private long bytesRead;

    private OkHttpDataSource(OkHttpClient callFactory, String userAgent, RequestProperties defaults) {
        super(true);
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.defaultRequestProperties = defaults;
    }

    @Override public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        // Counters are reset before the request so a reused instance starts from zero; bytesToSkip
        // and bytesRemaining are set only once the response is accepted.
        bytesSkipped = 0;
        bytesRead = 0;
        transferInitializing(dataSpec);
        Request request = makeRequest(dataSpec);
        Response resp;
        try {
            // The call runs synchronously on the caller's thread, bounded by the client's 8 s
            // timeouts; any I/O or runtime failure closes whatever response was stored and
            // surfaces as a TYPE_OPEN exception.
            resp = callFactory.newCall(request).execute();
            response = resp;
            ResponseBody body = resp.body();
            responseStream = body == null ? null : body.byteStream();
        } catch (IOException e) {
            closeResponse();
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri,
                    e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        } catch (RuntimeException e) {
            closeResponse();
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri,
                    new IOException(e), dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        int responseCode = resp.code();
        if (responseCode < 200 || responseCode > 299) {
            // Headers and message are copied out before closeResponse nulls the response, so the
            // exception still carries them; any code outside 200..299, e.g. 404 or 416, fails
            // here.
            Map<String, List<String>> headers = resp.headers().toMultimap();
            String msg = resp.message();
            closeResponse();
            throw new InvalidResponseCodeException(responseCode, msg, headers, dataSpec);
        }
        if (responseStream == null) {
            closeResponse();
            throw new HttpDataSourceException("No response body", dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }
        // 200 响应带 range start>0 时跳过头部
        bytesToSkip = (responseCode == 200 && dataSpec.position != 0) ? dataSpec.position : 0;
        // A 200 reply to a request at a non-zero position carries the whole body, so the bytes
        // before that position are skipped in read. A known DataSpec length is used as is;
        // otherwise Content-Length minus the skip, e.g. a 1000-byte 200 reply for position 100
        // gives bytesToSkip 100 and bytesRemaining 900, while a missing Content-Length (-1) leaves
        // the length unset.
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesRemaining = dataSpec.length;
        } else {
            long contentLength = resp.body().contentLength();
            bytesRemaining = contentLength == -1 ? C.LENGTH_UNSET : contentLength - bytesToSkip;
        }

        // opened becomes true only after every check has passed, so close reports transferEnded
        // only for opens that reached transferStarted.
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    /**
     * Each call first finishes any pending skip, so the first read after a full 200 reply may
     * block while bytes are discarded; I/O and runtime failures become TYPE_READ exceptions.
     */
    @Override public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            skipInternal();
            return readInternal(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        } catch (RuntimeException e) {
            throw new HttpDataSourceException(new IOException(e), dataSpec,
                    HttpDataSourceException.TYPE_READ);
        }
    }

    @Override public Uri getUri() {
        // The URL comes from the response's own request, which after followed redirects is the
        // last request made and can differ from dataSpec.uri.
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override public int getResponseCode() {
        // -1 means no response is held: before open, after close, or after a failed open.
        return response == null ? -1 : response.code();
    }

    @Override public void setRequestProperty(String name, String value) {
        requestProperties.set(name, value);
    }

    @Override public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override public void clearAllRequestProperties() {
        requestProperties.clear();
    }

    /**
     * closeResponse runs even when nothing was opened, so close after a failed open only clears
     * the fields; opened is cleared first, so transferEnded fires once per successful open.
     */
    @Override public void close() throws HttpDataSourceException {
        if (opened) {
            opened = false;
            transferEnded();
        }
        closeResponse();
    }

    /**
     * Builds the request in layers, where each builder.header call replaces an earlier value of
     * the same name: defaults, then instance properties, then DataSpec headers, then Range,
     * User-Agent and Accept-Encoding.
     */
    private Request makeRequest(DataSpec dataSpec) throws HttpDataSourceException {
        HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
        if (url == null) {
            throw new HttpDataSourceException("Malformed URL", dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }
        Request.Builder builder = new Request.Builder().url(url);

        // headers order：default → instance-level → per-DataSpec
        if (defaultRequestProperties != null) {
            for (Map.Entry<String, String> e : defaultRequestProperties.getSnapshot().entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, String> e : requestProperties.getSnapshot().entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        Map<String, String> dsHeaders = dataSpec.httpRequestHeaders;
        if (dsHeaders != null) {
            for (Map.Entry<String, String> e : dsHeaders.entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
        }

        // range header
        long position = dataSpec.position;
        long length = dataSpec.length;
        // Range is sent only when a position or a length is set, and its end is inclusive:
        // position 100 with length 50 gives bytes=100-149, and position 100 with an unset length
        // gives bytes=100-.
        if (position != 0 || length != C.LENGTH_UNSET) {
            String rangeRequest = "bytes=" + position + "-";
            if (length != C.LENGTH_UNSET) {
                rangeRequest += (position + length - 1);
            }
            builder.header("Range", rangeRequest);
        }

        // A non-null factory user agent replaces any User-Agent set by the property layers.
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }

        // 未允许 gzip 时要求服务端返回原始字节
        if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
            builder.header("Accept-Encoding", "identity");
        }

        RequestBody body = null;
        if (dataSpec.httpBody != null) {
            // A supplied body is sent with no media type.
            body = RequestBody.create(null, dataSpec.httpBody);
        } else if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
            // POST 必须有 body（即便为空）
            body = RequestBody.create(null, new byte[0]);
        }
        // OkHttp rejects a POST whose body is null, which is why an empty body is built above;
        // other methods without an httpBody get a null body.
        builder.method(dataSpec.getHttpMethodString(), body);

        // 没带 Accept-Language 时补默认值
        Request maybeBuilt = builder.build();
        // The check runs on the built request so a header from any layer counts; only when no
        // layer set Accept-Language is DEFAULT_ACCEPT_LANGUAGE added, through a copied builder.
        if (maybeBuilt.header("Accept-Language") == null) {
            return maybeBuilt.newBuilder().header("Accept-Language", DEFAULT_ACCEPT_LANGUAGE).build();
        }
        return maybeBuilt;
    }

    private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) return 0;
        // With a known length each read is capped at what is left, e.g. bytesRemaining 900,
        // bytesRead 850 and readLength 4096 read at most 50 bytes, and the next call returns
        // END_OF_INPUT.
        if (bytesRemaining != C.LENGTH_UNSET) {
            long remaining = bytesRemaining - bytesRead;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            readLength = (int) Math.min(readLength, remaining);
        }
        int read = responseStream.read(buffer, offset, readLength);
        // A stream that ends before the expected count is an error when the length is known; with
        // an unset length it is the normal end.
        if (read == -1) {
            if (bytesRemaining != C.LENGTH_UNSET) {
                throw new EOFException();
            }
            return C.RESULT_END_OF_INPUT;
        }
        bytesRead += read;
        bytesTransferred(read);
        return read;
    }

    private void skipInternal() throws IOException {
        if (bytesSkipped == bytesToSkip) return;
        // Discards in chunks of at most 4096 bytes, e.g. skipping 10000 bytes reads 4096, 4096,
        // then 1808, and short reads just loop again; skipped bytes still count as transferred.
        while (bytesSkipped != bytesToSkip) {
            int toRead = (int) Math.min(bytesToSkip - bytesSkipped, READ_BUFFER.length);
            int read;
            synchronized (READ_BUFFER) {
                read = responseStream.read(READ_BUFFER, 0, toRead);
            }
            // Interruption is checked after each chunk so a long skip can be abandoned; a stream
            // that ends before the skip completes is an EOF.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (read == -1) throw new EOFException();
            bytesSkipped += read;
            bytesTransferred(read);
        }
    }

    /**
     * Closing the body releases the connection; errors are swallowed so cleanup never throws, and
     * responseStream is nulled even when no response was held.
     */
    private void closeResponse() {
        if (response != null) {
            try {
                ResponseBody body = response.body();
                if (body != null) body.close();
            } catch (Throwable ignored) {
                // ignore
            }
            response = null;
        }
        responseStream = null;
    }

    // ---------------- Factory ----------------
    public static final class Factory extends HttpDataSource.BaseFactory {
        /**
         * Held for the factory's lifetime and passed to every data source it creates.
         */
        private final OkHttpClient client;
        private final String userAgent;
        private final TransferListener listener;

        private Factory(OkHttpClient client, String userAgent, TransferListener listener) {
            this.client = client;
            this.userAgent = userAgent;
            this.listener = listener;
        }

        /** 用共享 client 建工厂。 */
        public static Factory create(String userAgent, TransferListener listener) {
            // The only way to obtain a Factory, so every factory reuses the one shared client.
            OkHttpClient client = getSharedClient();
            if (client == null) return null;  // 硬解网络不可用 → 返回 null 让调用方回落到系统网络
            return new Factory(client, userAgent, listener);
        }

        @Override protected HttpDataSource createDataSourceInternal(RequestProperties defaults) {
            OkHttpDataSource ds = new OkHttpDataSource(client, userAgent, defaults);
            // Each new source gets the same listener; defaults are the base factory's request
            // properties.
            if (listener != null) ds.addTransferListener(listener);
            return ds;
        }
    }
}
