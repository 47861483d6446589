/*
 * Wraps Toast instances so that a BadTokenException thrown while the toast's internal handler
 * dispatches a message is caught instead of crashing, and does so only on API 25. patchToast
 * reaches the toast's internal mTN object by reflection and swaps its mHandler for a
 * SafeToastHandler that forwards to the original handler. The text overload of makeToast first
 * passes its text to UiErrorTracker.showErrorPrompt, which may report a cached error matching it;
 * the resource-id overload does not.
 */
package com.zenvaria.support.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Toast 兼容包装器 —— 避免 Android 7.1 (API 25) 上的 BadTokenException 崩溃。
 *
 * <p>修复方式：通过反射替换 Toast 内部的 handler，使消息在分发时
 * 捕获 {@code BadTokenException}，防止进程崩溃。
 */
public final class ToastCompat {

    private ToastCompat() {}

    /**
     * 先把提示文本交给 {@link UiErrorTracker#showErrorPrompt(CharSequence)}，
     * 再从给定字符串创建一个已安装异常捕获包装器的 Toast。
     */
    public static Toast makeToast(Context context,
                                  CharSequence text,
                                  int duration) {
        UiErrorTracker.showErrorPrompt(text);
        return patchToast(Toast.makeText(context, text, duration));
    }

    /**
     * 从字符串资源创建一个已安装异常捕获包装器的 Toast。
     */
    public static Toast makeToast(Context context,
                                  int resId,
                                  int duration) {
        return patchToast(Toast.makeText(context, resId, duration));
    }

    /**
     * 就地修补一个已存在的 Toast 实例（例如已调用 {@code setView} 自定义布局的情况）。
     * 修补完成后可以照常调用 {@code toast.show()}。
     */
    public static Toast patchToast(Toast toast) {
        // For null and on every other API level the toast comes back untouched, so callers can
        // patch without checking the version.
        if (toast == null || Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            return toast;
        }
        try {
            // If either internal field is absent, the exception is swallowed below and the toast
            // is returned unpatched.
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);

            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            Handler originalHandler = (Handler) handlerField.get(tn);
            if (originalHandler == null) {
                // 没有 handler 时不替换
                return toast;
            }

            if (originalHandler instanceof SafeToastHandler) {
                // 已下过补丁，幂等跳过
                return toast;
            }

            handlerField.set(tn, new SafeToastHandler(originalHandler));
        } catch (Throwable ignored) {
            // 补丁失败不应进一步影响应用，安全降级即可
        }
        return toast;
    }

    /**
     * 内部 Handler，转发所有消息但捕获 {@link WindowManager.BadTokenException}。
     */
    private static final class SafeToastHandler extends Handler {
        private final Handler target;

        SafeToastHandler(Handler target) {
            // Binding to the original handler's looper keeps messages on the thread the toast was
            // bound to.
            super(target.getLooper());
            this.target = target;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                // super.dispatchMessage runs the message callback or handleMessage below, so a
                // BadTokenException from either path lands in this catch.
                super.dispatchMessage(msg);
            } catch (WindowManager.BadTokenException e) {
                // 窗口 token 已失效，忽略
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Delegates to the original handler so the toast behaves as it did before the swap.
            target.handleMessage(msg);
        }
    }
}
