/*
 * Records on this device that the current account has set a password by storing a hash of the
 * saved accessToken under acct_pwd_set, then comparing against it later.
 */
package com.zenvaria.fairy.ui.account;

import com.zenvaria.dal.prefs.SpUtils;

/**
 * 本机“已设置密码”的标记，按当前 accessToken 的哈希区分账号。
 */
public final class PasswordSetMarker {
    private static final String PWD_SET_KEY = "acct_pwd_set";

    private PasswordSetMarker() {
    }

    private static String currentTokenHash() {
        // Any change to the stored token, such as SubDeviceAuthFlow saving a new one, makes
        // isMarkerSet false until saveMarker runs again.
        String token = SpUtils.getInstance().getStringOr("accessToken", "");
        if (token == null || token.length() == 0) return "";
        return Integer.toHexString(token.hashCode());
    }

    public static void saveMarker() {
        try {
            String h = currentTokenHash();
            if (h.length() > 0) SpUtils.getInstance().putString(PWD_SET_KEY, h);
        } catch (Throwable ignored) {
        }
    }

    public static boolean isMarkerSet() {
        try {
            String h = currentTokenHash();
            // A missing token or a storage error both read as not set.
            return h.length() > 0 && h.equals(SpUtils.getInstance().getStringOr(PWD_SET_KEY, ""));
        } catch (Throwable ignored) {
            return false;
        }
    }
}
