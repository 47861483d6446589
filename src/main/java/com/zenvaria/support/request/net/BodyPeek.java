/*
 * Reads up to n characters of a response body as UTF-8 without consuming it. It buffers up to 8 KB
 * and reads from a clone of that buffer. Gzip bodies are decompressed only until n characters are
 * produced. Failures give null and an empty body gives "".
 */
package com.zenvaria.support.request.net;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;
import okio.GzipSource;

/** 窥探响应体前缀(窥探后 clone,不破坏上游 body);gzip 时流式解压(读够即停)。 */
public final class BodyPeek {

    private BodyPeek() {}

    public static String head(Response r, int n) {
        try {
            if (r.body() == null) return "";
            BufferedSource src = r.body().source();
            // Only bytes already buffered are cloned, so a body longer than 8 KB is judged by its
            // prefix alone. The original buffer stays intact for later readers.
            src.request(8192); // 预读至多 8KB
            Buffer src2 = src.buffer().clone();
            if (src2.size() == 0) return "";
            boolean gz = false;
            String ce = r.header("Content-Encoding");
            if (ce != null && ce.toLowerCase(Locale.US).contains("gzip")) gz = true;
            else if (src2.size() >= 2 && (src2.getByte(0) & 0xff) == 0x1f && (src2.getByte(1) & 0xff) == 0x8b) gz = true;
            if (gz) {
                Buffer out = new Buffer();
                try { // 截断的 gzip 流会抛 EOF,保留已解出的前缀
                    GzipSource g = new GzipSource(src2);
                    // Decompression stops as soon as n bytes are available. A truncated stream
                    // throws, and the output decoded so far is kept.
                    while (out.size() < n && g.read(out, n - out.size()) != -1) { /* 读够即停 */ }
                } catch (IOException ignored) { }
                if (out.size() == 0) return null; // 解不出 → null
                return out.readUtf8(Math.min(n, out.size()));
            }
            return src2.readUtf8(Math.min(n, src2.size()));
        } catch (Throwable t) { return null; }
    }
}
