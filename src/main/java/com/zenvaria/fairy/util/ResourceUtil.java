package com.zenvaria.fairy.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;

import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.support.xlog.XLog;

/**
 * 资源便捷访问工具：dp/sp 转换、颜色/字符串资源、Drawable 加载、屏幕尺寸查询。
 *
 * <p>大多数资源查询都吞掉异常并返回安全默认值（如空字符串、0、透明背景），
 * 避免资源查询失败把主流程打断。{@code ResourceUtil} 工具类，禁止实例化。
 */
public final class ResourceUtil {
    private static final String TAG = "p1";

    /**
     * 私有构造，禁止外部实例化。
     */
    private ResourceUtil() {
    }

    /**
     * dp 转 px（按当前密度四舍五入）。
     *
     * @param dpValue dp 数值
     * @return 等价像素值；资源查询异常时返回 {@code 0}
     */
    public static int dpToPx(float dpValue) {
        try {
            float scale = FairyApplication.instance.getResources().getDisplayMetrics().density;
            // Adding 0.5 rounds half up for non-negative values. For example, 3dp at density 1.5
            // is 4.5, which becomes 5px.
            return (int) (0.5f + dpValue * scale);
        } catch (Throwable e) {
            XLog.error(TAG, e);
            return 0;
        }
    }

    /**
     * 安全读取字符串数组资源。
     *
     * @param id 字符串数组资源 ID
     * @return 数组元素；查询异常返回空数组
     */
    public static String[] getStringArray(int id) {
        try {
            return FairyApplication.instance.getResources().getStringArray(id);
        } catch (Throwable e) {
            XLog.error(TAG, e);
            return new String[0];
        }
    }

    /**
     * 安全读取颜色资源（已解析为 ARGB 整数）。
     *
     * @param id 颜色资源 ID
     * @return ARGB 色；查询异常返回 {@code 0}（透明黑）
     */
    public static int getColor(int id) {
        try {
            return FairyApplication.instance.getResources().getColor(id);
        } catch (Throwable e) {
            XLog.error(TAG, e);
            return 0;
        }
    }

    /**
     * 安全读取 dimen 资源（浮点像素值）。
     *
     * @param id dimen 资源 ID
     * @return 像素浮点值；查询异常返回 {@code 0}
     */
    public static float getDimension(int id) {
        try {
            return FairyApplication.instance.getResources().getDimension(id);
        } catch (Throwable e) {
            XLog.error(TAG, e);
            return 0;
        }
    }

    /**
     * 安全读取 dimen 资源（整数像素）。
     *
     * @param id dimen 资源 ID
     * @return 像素整数值；查询异常返回 {@code 0}
     */
    public static float getDimensionPixelSize(int id) {
        try {
            // The whole-pixel size is returned widened to float.
            return FairyApplication.instance.getResources().getDimensionPixelSize(id);
        } catch (Throwable e) {
            XLog.error(TAG, e);
            return 0;
        }
    }

    /**
     * 安全获取 drawable（走支持库兼容路径，避免 21 以下 getDrawable(int) 不存在）。
     *
     * @param drawableResId drawable 资源 ID
     * @return 解析得到的 {@link Drawable}；查询异常返回透明 {@link ColorDrawable}
     */
    public static Drawable getDrawable(int drawableResId) {
        try {
            // Resolves through the application context, so theme attributes come from the
            // application theme.
            return ContextCompat.getDrawable(FairyApplication.instance, drawableResId);
        } catch (Throwable t) {
            XLog.error(TAG, t);
            // A transparent drawable rather than null, so callers can set it without checking.
            return new ColorDrawable(Color.TRANSPARENT);
        }
    }

    /**
     * 读取 manifest 中 application 级 meta-data 字符串值。
     *
     * @param name meta-data 名称
     * @return 字符串值；key 为 {@code null}、未声明或类型非字符串时返回 {@code null}
     */
    public static String getMetaDataString(String name) {
        if (name == null) {
            return null;
        }
        String result = null;
        try {
            // Only NameNotFoundException is caught. Any other exception reaches the caller, unlike
            // the other getters here.
            ApplicationInfo appInfo =
                    FairyApplication.instance.getPackageManager().getApplicationInfo(FairyApplication.instance.getPackageName(),
                            PackageManager.GET_META_DATA);

            if (appInfo != null && appInfo.metaData != null) {
                result = appInfo.metaData.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 安全读取字符串资源（无参）。
     *
     * @param resourceId string 资源 ID
     * @return 字符串；查询异常返回空串
     */
    public static String getString(int resourceId) {
        try {
            return FairyApplication.instance.getString(resourceId);
        } catch (Throwable t) {
            XLog.error(TAG, t);
            return "";
        }
    }

    /**
     * 安全读取格式化字符串资源（带位置参数）。
     *
     * @param resourceId string 资源 ID（含 %1$s 等占位符）
     * @param object     占位参数
     * @return 格式化后的字符串；查询异常返回空串
     */
    public static String getFormattedString(int resourceId, Object... object) {
        try {
            return FairyApplication.instance.getString(resourceId, object);
        } catch (Throwable t) {
            XLog.error(TAG, t);
            return "";
        }
    }

    /**
     * 返回当前屏幕高度（像素），每次调用都重新读 {@code DisplayMetrics}。
     */
    public static int getScreenHeight() {
        // There is no try/catch here, so any failure reaching the display metrics goes to the
        // caller.
        DisplayMetrics dm = FairyApplication.instance.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * 返回当前屏幕宽度（像素），每次调用都重新读 {@code DisplayMetrics}。
     */
    public static int getScreenWidth() {
        DisplayMetrics dm = FairyApplication.instance.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * 经 {@link ScreenScaler#scaleWidth(int)} 换算的尺寸。
     *
     * @param resourceId 待换算的值
     * @return 换算后的整数
     */
    public static int getDimenPx(int resourceId) {
        // The argument goes straight to scaleWidth; no resource lookup happens.
        return ScreenScaler.scaleWidth(resourceId);
    }

    /**
     * 经 {@link ScreenScaler#scaleWidth(int)} 换算的尺寸，与 {@link #getDimenPx(int)} 相同。
     *
     * @param resourceId 待换算的值
     * @return 换算后的整数
     */
    public static int getDimenPxByRes(int resourceId) {
        return ScreenScaler.scaleWidth(resourceId);
    }

    /**
     * 经 {@link ScreenScaler#scaleHeight(int)} 换算的尺寸。
     *
     * @param resourceId 待换算的值
     * @return 换算后的整数
     */
    public static int getCachedAltSize(int resourceId) {
        // Scales by height, where getDimenPx scales by width.
        return ScreenScaler.scaleHeight(resourceId);
    }

    /**
     * px 转 dp（按当前密度四舍五入）。
     *
     * @param pxValue 像素数值
     * @return 等价 dp 值；查询异常返回 {@code 0}
     */
    public static int pxToDp(float pxValue) {
        try {
            float scale = FairyApplication.instance.getResources().getDisplayMetrics().density;
            // For example, 45px at density 3 gives 15dp. Adding 0.5 rounds half up for
            // non-negative values.
            return (int) (0.5f + pxValue / scale);
        } catch (Throwable e) {
            XLog.error(TAG, e);
            return 0;
        }
    }

    /**
     * 批量回收 Bitmap，已为 {@code null} 或已 recycled 的实例跳过。
     *
     * @param bitmaps 待回收的 Bitmap 列表（允许 {@code null} 元素）
     */
    public static void recycleBitmaps(Bitmap... bitmaps) {
        // Null elements are skipped, but the array itself must not be null.
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * 安全设置 View 背景，异常统一吞掉避免主流程打断。
     *
     * @param view            目标 View
     * @param backgroundColor 待设置的背景 drawable
     */
    public static void setBackgroundSafely(View view, Drawable backgroundColor) {
        // Every failure is swallowed and logged, including one from a null view.
        try {
            view.setBackground(backgroundColor);
        } catch (Throwable t) {
            XLog.error(TAG, t);
        }
    }

    /**
     * sp 转 px（按当前密度四舍五入）。
     *
     * @param spValue sp 数值
     * @return 等价像素值；查询异常返回 {@code 0}
     */
    public static int spToPx(float spValue) {
        try {
            // scaledDensity includes the user's font scale. For example, 14sp at 2.0 gives 28px.
            float fontScale = FairyApplication.instance.getResources().getDisplayMetrics().scaledDensity;
            return (int) (0.5f + spValue * fontScale);
        } catch (Throwable e) {
            XLog.error(TAG, e);
            return 0;
        }
    }
}
