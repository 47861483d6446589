package com.zenvaria.support.request.util;

import java.io.Closeable;

public final class XIOUtil {
    private XIOUtil() {
    }

    /**
     * Closes each non-null argument; a failure to close is ignored.
     */
    public static void closeIO(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable c : closeables) {
            if (c == null) continue;
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
