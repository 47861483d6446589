package com.zenvaria.support.mvp.presenter;

import com.zenvaria.fairy.util.AuthState;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.request.util.ApiException;

/**
 * First look at a failed request: while a lost login is being handled (AuthState), that flow owns
 * the screen and the caller shows nothing more.
 */
public final class ErrorHandler {

    private ErrorHandler() {
    }

    /** True when the error is taken care of and the caller should not show it. */
    public static boolean handle(ApiException e, MvpViewer viewer) {
        return AuthState.isBlocked();
    }
}
