/*
 * Stores and reads the account role, main or sub, through SpUtils under authRole. isSubAccount
 * maps "sub" to true and "main" to false. Any other value, including empty, falls back to the
 * quick_Login flag, and any exception yields false.
 */
package com.zenvaria.dal.prefs;

/**
 * 授权角色：主号 / 子号。
 * <p>
 * 未写入角色时回退到 quick_Login 标记。
 */
public final class AuthRole {

    private AuthRole() {
    }

    /**
     * Public because SpUtils lists this key among those mirrored to its backup preferences.
     */
    public static final String ROLE_KEY = "authRole";
    private static final String ROLE_MAIN = "main";
    private static final String ROLE_SUB = "sub";

    public static boolean isSubAccount() {
        try {
            String v = SpUtils.getInstance().getStringOr(ROLE_KEY, "");
            if (ROLE_SUB.equals(v)) {
                return true;
            }
            if (ROLE_MAIN.equals(v)) {
                return false;
            }
            return SpUtils.getInstance().getBooleanOr("quick_Login", false);
        } catch (Throwable ignore) {
            return false;
        }
    }

    public static void setMainRole() {
        SpUtils.getInstance().putString(ROLE_KEY, ROLE_MAIN);
    }

    public static void setSubRole() {
        SpUtils.getInstance().putString(ROLE_KEY, ROLE_SUB);
    }
}
