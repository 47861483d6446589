/*
 * Each call starts its own thread, which walks the URLs in order, streams each into dest through
 * download and validates the result with check; the first URL that passes ends the run with
 * onComplete, and if none does, onError gets the last reason. The caller, the worker and the main
 * thread share only the DownloadHandle's flag, and every listener call goes through post onto one
 * static main-looper Handler. A transfer that breaks off leaves its bytes in dest, so the next
 * URL, or a later call with the same dest, resumes from that length.
 */
package com.zenvaria.dal.http.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file from a list of mirrors on a worker thread, tried in order. A partly
 * downloaded file is resumed with a Range request; the finished file is checked against the
 * expected size and SHA-256 before it is reported. All listener calls arrive on the main thread.
 */
public final class FileDownloader {

    public interface DownloadListener {
        void onProgress(long downloadedBytes, long totalBytes);

        void onComplete(File file);

        /** Size and hash failures start with "size mismatch" / "sha256 mismatch". */
        void onError(String message);
    }

    /** Stops the download; no listener call follows a cancel. */
    public static final class DownloadHandle {
        /**
         * volatile because cancel() may be called from any thread while the worker and the main
         * thread read the flag.
         */
        private volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Created lazily under the class lock by defaultClient(), then shared by every call that
     * passes no client.
     */
    private static OkHttpClient defaultClient;

    private FileDownloader() {
    }

    /**
     * @param client       null uses a shared default client
     * @param expectedSize bytes; 0 or less skips the size check
     * @param sha256       hex; empty or null skips the hash check
     */
    public static DownloadHandle downloadFromMirrorsChecked(final List<String> urls, final File dest,
                                                            OkHttpClient client, final long expectedSize,
                                                            final String sha256, final DownloadListener listener) {
        final DownloadHandle handle = new DownloadHandle();
        final OkHttpClient http = client != null ? client : defaultClient();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays the reported error when urls is null or empty; otherwise each failing URL
                // overwrites it, so onError gets the last one.
                String error = "no download url";
                if (urls != null) {
                    for (String url : urls) {
                        if (handle.cancelled) return;
                        try {
                            download(http, url, dest, expectedSize, handle, listener);
                            // download returns normally when it sees a cancel, so the flag is
                            // checked again before the partial file would be checked.
                            if (handle.cancelled) return;
                            error = check(dest, expectedSize, sha256);
                            if (error == null) {
                                post(handle, new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onComplete(dest);
                                    }
                                });
                                return;
                            }
                            // A finished file that fails the check is of no use for resuming.
                            dest.delete();
                        } catch (IOException e) {
                            // The partial file is kept, so the next URL resumes from its length;
                            // an IOException from check, such as a read failure while hashing,
                            // also lands here and leaves the file in place.
                            error = e.getMessage() != null ? e.getMessage() : e.toString();
                        }
                    }
                }
                final String message = error;
                post(handle, new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(message);
                    }
                });
            }
        }, "file-download").start();
        return handle;
    }

    private static synchronized OkHttpClient defaultClient() {
        if (defaultClient == null) defaultClient = new OkHttpClient();
        return defaultClient;
    }

    private static void download(OkHttpClient http, String url, File dest, long expectedSize,
                                 final DownloadHandle handle, final DownloadListener listener) throws IOException {
        // Resume point; a file already at or past expectedSize is fetched from scratch, e.g. 1000
        // bytes on disk with expectedSize 1000 restarts at 0 and the file is overwritten.
        long have = dest.exists() ? dest.length() : 0;
        if (expectedSize > 0 && have >= expectedSize) have = 0;
        Request.Builder rb = new Request.Builder().url(url);
        if (have > 0) rb.header("Range", "bytes=" + have + "-");
        Response response = http.newCall(rb.build()).execute();
        try {
            if (response.code() != 200 && response.code() != 206) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            // A 200 reply to a Range request carries the whole file, so the file is rewritten from
            // the start rather than appended to.
            boolean append = have > 0 && response.code() == 206;
            if (!append) have = 0;
            ResponseBody body = response.body();
            if (body == null) throw new IOException("empty body " + url);
            long length = body.contentLength();
            // expectedSize wins; otherwise it is the resumed bytes plus Content-Length, e.g. 4000
            // on disk plus a 6000-byte 206 body gives 10000, and -1 when the length is unknown.
            final long total = expectedSize > 0 ? expectedSize : (length >= 0 ? have + length : -1);
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(dest, append);
            try {
                byte[] buf = new byte[16 * 1024];
                long lastPost = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (handle.cancelled) return;
                    out.write(buf, 0, n);
                    have += n;
                    long now = System.currentTimeMillis();
                    // Progress is posted at most once per 200 ms; lastPost starts at 0, so the
                    // first chunk always posts.
                    if (now - lastPost >= 200) {
                        lastPost = now;
                        final long done = have;
                        post(handle, new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(done, total);
                            }
                        });
                    }
                }
            } finally {
                out.close();
            }
            // A final progress call with the last count, since the throttle may have skipped the
            // end.
            final long done = have;
            post(handle, new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(done, total);
                }
            });
        } finally {
            response.close();
        }
    }

    /** null when the file passes, else the reason. */
    private static String check(File file, long expectedSize, String sha256) throws IOException {
        // Size is checked before the hash, so a wrong size fails without reading the file.
        if (expectedSize > 0 && file.length() != expectedSize) {
            return "size mismatch: " + file.length() + " != " + expectedSize;
        }
        if (sha256 != null && sha256.length() > 0) {
            String actual = sha256Of(file);
            // Case is ignored and surrounding spaces in the expected hex are trimmed.
            if (!actual.equalsIgnoreCase(sha256.trim())) {
                return "sha256 mismatch: " + actual;
            }
        }
        return null;
    }

    private static String sha256Of(File file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte, 64 characters for SHA-256; the mask keeps
            // negative bytes from sign-extending.
            for (byte b : md.digest()) sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Wrapped so the caller treats it like any other I/O failure.
            throw new IOException(e);
        }
    }

    private static void post(final DownloadHandle handle, final Runnable r) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the Runnable runs on the main thread, so a cancel made before then
                // suppresses the call even if it was already queued.
                if (!handle.cancelled) r.run();
            }
        });
    }
}
