package com.zenvaria.support.request.core.interceptor;

import com.zenvaria.support.request.core.request.XRequest;

/**
 * Runs on every converted response of an XRequest, in the order the interceptors were added.
 */
public interface IResponseInterceptor {
    void onResponseIntercept(XRequest request, Object response) throws Throwable;
}
