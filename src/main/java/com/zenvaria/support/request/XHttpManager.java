/*
 * One process-wide holder of two interceptor lists that XRequest.execute reads on every call:
 * request interceptors before the request is built, and response interceptors after conversion.
 * Interceptors run in insertion order, and adding the same one twice makes it run twice.
 */
package com.zenvaria.support.request;

import com.zenvaria.support.request.core.interceptor.IRequestInterceptor;
import com.zenvaria.support.request.core.interceptor.IResponseInterceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the interceptors that every XRequest runs: request interceptors before sending, response
 * interceptors on the converted result.
 */
public final class XHttpManager {

    private static final XHttpManager INSTANCE = new XHttpManager();

    /**
     * Copy-on-write lists let interceptors be added while a request is iterating; that loop keeps
     * seeing the list as it was when it started.
     */
    private final List<IRequestInterceptor> requestInterceptors = new CopyOnWriteArrayList<>();
    private final List<IResponseInterceptor> responseInterceptors = new CopyOnWriteArrayList<>();

    private XHttpManager() {
    }

    public static XHttpManager getInstance() {
        return INSTANCE;
    }

    public XHttpManager addRequestInterceptor(IRequestInterceptor interceptor) {
        requestInterceptors.add(interceptor);
        return this;
    }

    public XHttpManager addResponseInterceptor(IResponseInterceptor interceptor) {
        responseInterceptors.add(interceptor);
        return this;
    }

    public List<IRequestInterceptor> getRequestInterceptors() {
        return requestInterceptors;
    }

    public List<IResponseInterceptor> getResponseInterceptors() {
        return responseInterceptors;
    }
}
