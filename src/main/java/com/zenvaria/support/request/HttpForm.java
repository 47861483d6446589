/*
 * Sends GET and multipart POST requests that ask for JSON and returns the status code with the
 * body decoded as UTF-8. builder() checks the url scheme and adds headers. multipartBody()
 * assembles form fields and an optional streamed file, optionally wrapped to report upload
 * progress. execute() reads at most 4 MB of the response. One lazily created HTTP/1.1 client
 * without redirects or connection retry is shared; posts with a file use a derived copy with
 * longer timeouts. A non-2xx status does not throw, so callers must check Result.httpCode.
 */
package com.zenvaria.support.request;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.Source;

/**
 * OkHttp GET/POST for form requests.
 * Single client, HTTP/1.1, same TLS hooks as the rest of the app.
 */
public final class HttpForm {

    /**
     * Read size per step in StreamingFileBody.writeTo.
     */
    private static final int CHUNK = 64 * 1024;
    /** Hard cap on any single response body we read (4 MB). */
    private static final int MAX_BODY = 4 * 1024 * 1024;
    /** Read/write timeout of the shared client. */
    public static final int TEXT_TIMEOUT_S = 30;
    /**
     * Used only by postMultipart when a file part is present, replacing the 30-second read and
     * write timeouts of the shared client.
     */
    public static final int VIDEO_READ_TIMEOUT_S = 420;
    public static final int VIDEO_WRITE_TIMEOUT_S = 120;

    private HttpForm() {
    }

    /**
     * body is the full decoded response, or an empty string when the response had no body.
     */
    public static final class Result {
        public final int httpCode;
        public final String body;

        Result(int httpCode, String body) {
            this.httpCode = httpCode;
            this.body = body;
        }
    }

    public static final class FilePart {
        public final String field;
        public final String fileName;
        public final String contentType;
        public final File file;

        public FilePart(String field, String fileName, String contentType, File file) {
            this.field = field;
            this.fileName = fileName;
            this.contentType = contentType;
            this.file = file;
        }
    }

    /**
     * Receives cumulative bytes written so far and the expected total.
     */
    public interface Progress {
        void onProgress(long sent, long total);
    }

    private static volatile OkHttpClient client;

    /**
     * Redirects are disabled, so a 3xx response comes back as a Result instead of being followed.
     */
    private static OkHttpClient client() {
        OkHttpClient c = client;
        if (c == null) {
            synchronized (HttpForm.class) {
                c = client;
                if (c == null) {
                    c = LegacyTlsCompat
                            .applyWithNewRoots(new OkHttpClient.Builder()
                                    .connectTimeout(10, TimeUnit.SECONDS)
                                    .readTimeout(TEXT_TIMEOUT_S, TimeUnit.SECONDS)
                                    .writeTimeout(TEXT_TIMEOUT_S, TimeUnit.SECONDS)
                                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                                    .followRedirects(false)
                                    .followSslRedirects(false)
                                    .retryOnConnectionFailure(false))
                            .build();
                    client = c;
                }
            }
        }
        return c;
    }

    /**
     * Replaces the shared client for later calls. client() builds a client only when the field is
     * null, so a test client set first is never overwritten.
     */
    public static void setClientForTest(OkHttpClient testClient) {
        client = testClient;
    }

    /**
     * The url goes through OkHttp's builder first, so a malformed url fails as "invalid url"
     * before the scheme check runs.
     */
    private static okhttp3.Request.Builder builder(String url, String secret) throws IOException {
        okhttp3.Request.Builder request;
        try {
            request = new okhttp3.Request.Builder().url(url);
        } catch (RuntimeException e) {
            throw new IOException("invalid url");
        }
        final String lower = url.toLowerCase(java.util.Locale.US);
        // 只允许 https，或发往本机回环地址的 http。
        final okhttp3.HttpUrl parsed = okhttp3.HttpUrl.parse(url);
        final boolean ok = lower.startsWith("https://")
                || (lower.startsWith("http://127.0.0.1:")
                        && parsed != null && "127.0.0.1".equals(parsed.host()));
        if (!ok) {
            throw new IOException("https only");
        }
        // With a null secret no Authorization header is sent.
        if (secret != null) {
            request.header("Authorization", "Bearer " + secret);
        }
        request.header("Accept", "application/json");
        return request;
    }

    public static Result get(String url, String secret) throws IOException {
        Request request = builder(url, secret).get().build();
        return execute(client(), request);
    }

    /**
     * Fields only. A null, empty or all-null map therefore ends in the "empty form" exception.
     */
    public static Result postForm(String url, String secret, Map<String,String> fields) throws IOException {
        return postMultipart(url, secret, fields, null, null);
    }

    /** 构造 multipart body。 */
    public static RequestBody multipartBody(Map<String,String> fields,
                                            FilePart filePart,
                                            Progress progress) throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        int count = 0;
        if (fields != null) {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                // Entries with a null key or value are skipped and do not count toward the
                // non-empty check.
                if (entry.getKey() == null || entry.getValue() == null) continue;
                body.addFormDataPart(entry.getKey(), entry.getValue());
                count++;
            }
        }
        if (filePart != null) {
            // The file must exist as a regular file before any body is built, so a missing file
            // fails without a request being sent.
            if (filePart.file == null || !filePart.file.isFile()) {
                throw new FileNotFoundException("video missing");
            }
            // The file body gets no callback of its own. Progress is reported by ProgressBody
            // around the whole multipart body, so the form parts are counted too.
            RequestBody file = new StreamingFileBody(
                    MediaType.parse(filePart.contentType), filePart.file, null);
            body.addFormDataPart(filePart.field, filePart.fileName, file);
            count++;
        }
        // Example: fields {a=null} and no file leave count at 0, so the request is refused.
        if (count == 0) throw new IOException("empty form");
        RequestBody prepared = body.build();
        return progress == null ? prepared : new ProgressBody(prepared, progress);
    }

    public static Result postMultipart(String url,
                                       String secret,
                                       Map<String,String> fields,
                                       FilePart filePart,
                                       Progress progress) throws IOException {
        RequestBody body = multipartBody(fields, filePart, progress);
        okhttp3.Request.Builder builder = builder(url, secret)
                .header("Cache-Control", "no-cache")
                .post(body);
        OkHttpClient postClient = client();
        // newBuilder() copies the shared client's configuration, so the longer timeouts apply only
        // to this call.
        if (filePart != null) {
            postClient = postClient.newBuilder()
                    .readTimeout(VIDEO_READ_TIMEOUT_S, TimeUnit.SECONDS)
                    .writeTimeout(VIDEO_WRITE_TIMEOUT_S, TimeUnit.SECONDS)
                    .build();
        }
        return execute(postClient, builder.build());
    }

    private static Result execute(OkHttpClient c, okhttp3.Request request) throws IOException {
        Response response = c.newCall(request).execute();
        ResponseBody body = response.body();
        try {
            String text = "";
            if (body != null) {
                Source source = body.source();
                Buffer buffer = new Buffer();
                long total = 0;
                while (true) {
                    // Reads up to 8192 bytes into the buffer per step. The size check comes before
                    // the count is added, so a body of exactly 4 MB is accepted and one more byte
                    // throws.
                    long n = source.read(buffer, 8192L);
                    if (n == -1) {
                        break;
                    }
                    if (total + n > MAX_BODY) {
                        throw new IOException("too large");
                    }
                    total += n;
                }
                // The text is decoded once, after the whole body is buffered and the limit has
                // been checked.
                text = buffer.readUtf8();
            }
            return new Result(response.code(), text);
        } finally {
            if (body != null) {
                try {
                    body.close();
                } catch (Exception ignored) {
                    // 故意忽略关闭异常。
                }
            }
        }
    }

    /** 手动累计写入字节，驱动进度回调。 */
    private static final class ProgressBody extends RequestBody {
        private final RequestBody inner;
        private final Progress progress;

        ProgressBody(RequestBody inner, Progress progress) {
            this.inner = inner;
            this.progress = progress;
        }

        /**
         * Delegates to the wrapped body, so the declared size matches what is actually written.
         */
        @Override public long contentLength() throws IOException {
            return inner.contentLength();
        }

        @Override public MediaType contentType() {
            return inner.contentType();
        }

        @Override public void writeTo(okio.BufferedSink sink) throws IOException {
            // This is -1 when the wrapped body cannot report its length; then only the 64 KB steps
            // trigger reports.
            final long total = contentLength();
            final okio.BufferedSink counting = okio.Okio.buffer(new okio.ForwardingSink(sink) {
                long sent = 0;
                long lastReport = 0;

                @Override public void write(okio.Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    sent += byteCount;
                    // Reports after each further 64 KB since the last report, and once more when
                    // sent reaches total. Example: with a 150000-byte body and 8192-byte writes,
                    // reports come at 65536, 131072 and 150000.
                    if (sent - lastReport >= 64 * 1024 || sent == total) {
                        lastReport = sent;
                        progress.onProgress(sent, total);
                    }
                }
            });
            inner.writeTo(counting);
            // The counting sink is buffered, so without this flush the tail would stay in its
            // buffer and the final progress report would not fire.
            counting.flush();
        }
    }

    /**
     * Streams a file as a request body, reporting progress when a callback is set.
     */
    public static final class StreamingFileBody extends RequestBody {
        private final MediaType type;
        private final File file;
        private final Progress progress;

        public StreamingFileBody(MediaType type, File file, Progress progress) {
            this.type = type;
            this.file = file;
            this.progress = progress;
        }

        @Override public long contentLength() { return file.length(); }

        @Override public MediaType contentType() { return type; }

        @Override public void writeTo(okio.BufferedSink sink) throws IOException {
            // The file is opened only when OkHttp writes the body, so building the request does
            // not open it.
            Source source = okio.Okio.source(file);
            try {
                Buffer buffer = new Buffer();
                long total = contentLength();
                long sent = 0;
                long read;
                // Copies up to 64 KB per step and reports after every chunk when a callback is
                // set.
                while ((read = source.read(buffer, CHUNK)) != -1) {
                    sink.write(buffer, read);
                    sent += read;
                    if (progress != null) {
                        progress.onProgress(sent, total);
                    }
                }
            } finally {
                // The file source is closed on every path, including when a sink write throws.
                source.close();
            }
        }
    }
}
