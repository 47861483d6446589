package com.zenvaria.dal.http.webapi;

import com.zenvaria.dal.prefs.SpUtils;

import java.net.URI;

/**
 * The custom server that replaces the built-in API nodes when set (saved in SpUtils): requests then
 * go to it, and node ranking and probing are skipped.
 */
public final class ServerUrls {

    private static final String KEY_CUSTOM_SERVER = "customServerBase";

    /** Path between a built-in node's root and an endpoint path. */
    public static String defaultBasePath = "";

    private ServerUrls() {
    }

    public static boolean hasCustomServer() {
        return getCustomServerBase() != null;
    }

    /** The custom server's base URL without a trailing '/', or null when none is set. */
    public static String getCustomServerBase() {
        String base = SpUtils.getInstance().getString(KEY_CUSTOM_SERVER);
        return base == null || base.isEmpty() ? null : base;
    }

    /** Saves the base URL (trailing '/' dropped); null clears the setting. */
    public static void setCustomServerBase(String base) {
        if (base == null) {
            SpUtils.getInstance().remove(KEY_CUSTOM_SERVER);
            return;
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        SpUtils.getInstance().putString(KEY_CUSTOM_SERVER, base);
    }

    /**
     * Splits an http(s) URL into {scheme, host, port}, the port "" when the URL gives none; null when
     * it is not an http or https URL with a host.
     */
    public static String[] parseServerUrl(String url) {
        if (url == null) return null;
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            if (scheme == null || uri.getHost() == null
                    || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                return null;
            }
            return new String[]{scheme.toLowerCase(), uri.getHost(),
                    uri.getPort() < 0 ? "" : String.valueOf(uri.getPort())};
        } catch (Exception e) {
            return null;
        }
    }
}
