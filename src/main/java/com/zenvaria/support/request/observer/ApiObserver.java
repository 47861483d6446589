package com.zenvaria.support.request.observer;

import com.zenvaria.support.request.util.ApiException;
import com.zenvaria.support.request.util.ErrorConstants;
import com.zenvaria.support.xlog.XLog;

/**
 * Observer of an API call. Every failure reaches onError(ApiException): an ApiException as it is,
 * anything else wrapped with code 123123 and the user-facing text for it.
 */
public class ApiObserver<T> extends SimpleObserver<T> {

    /** Code of a failure that carries no server code; the message decides how it is shown. */
    public static final int LOCAL_ERROR_CODE = 123123;

    @Override
    public final void onError(Throwable e) {
        if (e instanceof ApiException) {
            onError((ApiException) e);
        } else {
            String raw = e == null ? null : e.getMessage();
            onError(new ApiException(LOCAL_ERROR_CODE,
                    ErrorConstants.friendlyMessage(LOCAL_ERROR_CODE, raw, e), e));
        }
    }

    public void onError(ApiException e) {
        XLog.info("ApiObserver", "request failed: " + e);
    }
}
