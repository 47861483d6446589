package com.zenvaria.support.request.core.interceptor;

import com.zenvaria.support.request.core.request.XRequest;

/**
 * Runs on every XRequest before it is sent, in the order the interceptors were added to XHttpManager.
 */
public interface IRequestInterceptor {
    void onRequestIntercept(XRequest request) throws Throwable;
}
