package com.zenvaria.fairy.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.register.RegisterActivity;
import com.zenvaria.fairy.ui.splash.ErrorActivity;
import com.zenvaria.fairy.ui.splash.SplashActivity;
import com.zenvaria.support.request.util.ErrorConstants;

/**
 * State of a lost authorisation. A server code saying the licence expired, is not authorised or was
 * moved out blocks playback and, on a page behind the licence, opens RegisterActivity with that code
 * (extra "authLostCode"). The start-up pages route such codes themselves.
 */
public final class AuthState {

    private static volatile boolean blocked;
    private static volatile boolean loginPending;
    private static volatile String currentPage;

    private AuthState() {
    }

    public static void handleAuthLost(int code) {
        if (code != ErrorConstants.AUTHVEXPIRETIME.code()
                && code != ErrorConstants.AUTHAUTHFLAG.code()
                && code != ErrorConstants.AUTHROLLOUT.code()) {
            return;
        }
        blocked = true;
        String page = currentPage;
        if (loginPending || page == null || page.equals(SplashActivity.class.getSimpleName())
                || page.equals(RegisterActivity.class.getSimpleName())
                || page.equals(ErrorActivity.class.getSimpleName())) {
            return;
        }
        loginPending = true;
        final Context context = FairyApplication.instance;
        final Intent intent = new Intent(context, RegisterActivity.class)
                .putExtra("authLostCode", code)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        new Handler(Looper.getMainLooper()).post(() -> context.startActivity(intent));
    }

    /** Playback must not recover while the authorisation is lost. */
    public static boolean isBlocked() {
        return blocked;
    }

    /** The activation screen was opened for a lost authorisation and is not done yet. */
    public static boolean isLoginPending() {
        return loginPending;
    }

    public static void reset() {
        blocked = false;
        loginPending = false;
    }

    public static void onPageEntered(String page) {
        currentPage = page;
    }

    public static void onPageLeft(String page) {
        if (page != null && page.equals(currentPage)) {
            currentPage = null;
        }
    }
}
