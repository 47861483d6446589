// Stand-in for ExoPlayer 2 (not on Maven Central): what to read - the URI, the byte range and the HTTP
// request details.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.util.Collections;
import java.util.Map;

public final class DataSpec {

    public static final int FLAG_ALLOW_GZIP = 1;

    public static final int HTTP_METHOD_GET = 1;
    public static final int HTTP_METHOD_POST = 2;

    public final Uri uri;
    public final int httpMethod;
    public final byte[] httpBody;
    public final Map<String, String> httpRequestHeaders;
    public final long position;
    public final long length;
    public final int flags;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET);
    }

    /**
     * Both constructors fix the request to GET with no body, no headers and no flags. ExoPlayer's
     * DataSpec has constructors that set these.
     */
    public DataSpec(Uri uri, long position, long length) {
        this.uri = uri;
        this.httpMethod = HTTP_METHOD_GET;
        this.httpBody = null;
        this.httpRequestHeaders = Collections.emptyMap();
        this.position = position;
        this.length = length;
        this.flags = 0;
    }

    public boolean isFlagSet(int flag) {
        return (flags & flag) == flag;
    }

    public String getHttpMethodString() {
        return httpMethod == HTTP_METHOD_POST ? "POST" : "GET";
    }

    @Override
    public String toString() {
        return "DataSpec[" + getHttpMethodString() + " " + uri + ", " + position + ", " + length + "]";
    }
}
