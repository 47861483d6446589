package com.zenvaria.dal.http.webapi;

/**
 * Full URL of an API endpoint: on the custom server when one is set, else on the current node.
 */
public final class ApiConfig {

    private ApiConfig() {
    }

    public static String buildApiUrl(String path) {
        if (ServerUrls.hasCustomServer()) {
            return ServerUrls.getCustomServerBase() + path;
        }
        // The node's exact scheme, host and port, so that ApiFailoverInterceptor recognises it.
        return ApiNodeManager.getCurrentBaseUrl() + ServerUrls.defaultBasePath + path;
    }
}
