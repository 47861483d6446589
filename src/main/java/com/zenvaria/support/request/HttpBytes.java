/*
 * Downloads a small resource with one blocking GET and returns its bytes, refusing any body larger
 * than the caller's limit. All calls share one lazily built client with 10-second connect, read
 * and write timeouts, configured through LegacyTlsCompat.applyWithNewRoots.
 */
package com.zenvaria.support.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** 单次 GET 下载小资源。 */
public final class HttpBytes {

    private static final int TIMEOUT_SECONDS = 10;
    private static volatile OkHttpClient client;

    private HttpBytes() {
    }

    /**
     * Double-checked lazy init: the volatile field is read once into a local, then read again
     * under the class lock, so only one client is ever published.
     */
    private static OkHttpClient client() {
        OkHttpClient client = HttpBytes.client;
        if (client == null) {
            synchronized (HttpBytes.class) {
                client = HttpBytes.client;
                if (client == null) {
                    client = LegacyTlsCompat
                            .applyWithNewRoots(new OkHttpClient.Builder()
                                    .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                                    .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                                    .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS))
                            .build();
                    HttpBytes.client = client;
                }
            }
        }
        return client;
    }

    /** 只用于小文件；超过 maxBytes 直接抛。 */
    public static byte[] get(String url, int maxBytes) throws IOException {
        final Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (RuntimeException e) {
            // OkHttp's builder rejects a malformed url with an unchecked exception; rethrowing it
            // as IOException gives callers a single failure type.
            throw new IOException("invalid url: " + url);
        }
        final Response response = client().newCall(request).execute();
        final ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            if (body == null) {
                throw new IOException("empty body");
            }
            // contentLength() is -1 when the server declares no size, so this early reject applies
            // only to a declared length. The loop below still counts the actual bytes.
            long declared = body.contentLength();
            if (declared > maxBytes) {
                throw new IOException("too large: " + declared);
            }
            final InputStream in = body.byteStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream(
                    declared > 0 ? (int) declared : 64 * 1024);
            final byte[] buffer = new byte[16 * 1024];
            int total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                total += read;
                // Example: with maxBytes 100000 and full 16384-byte reads, the seventh read brings
                // total to 114688, so it throws before that chunk is written.
                if (total > maxBytes) {
                    throw new IOException("too large");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // Closing in finally releases the connection on success and after every throw above. A
            // failure while closing is swallowed so it cannot replace the result or the original
            // exception.
            if (body != null) {
                try {
                    body.close();
                } catch (Exception ignored) {
                    // 故意忽略关闭异常。
                }
            }
        }
    }
}
