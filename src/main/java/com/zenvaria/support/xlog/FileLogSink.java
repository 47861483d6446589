/*
 * Extends AndroidLogSink so each overridden method first calls the parent, which reaches logcat
 * only for error calls, then forwards the message to DiagLog's noise-filtered logging. Warn and
 * error messages get a "W " or "E " prefix; info and debug pass unchanged, and the throwable
 * overloads go to logThrowableUnlessNoise. Verbose and wtf calls are not overridden, so they
 * behave as in AndroidLogSink and never reach DiagLog.
 */
package com.zenvaria.support.xlog;

/**
 * 日志汇聚输出器。
 *
 * <p>本实现基于 {@link AndroidLogSink} 扩展：在保留 logcat 输出的基础上，
 * 同时把日志交给 {@link com.zenvaria.support.util.DiagLog} 记录。
 */
public class FileLogSink extends AndroidLogSink {

    @Override
    public void i(String tag, String msg) {
        super.i(tag, msg);
        com.zenvaria.support.util.DiagLog.logUnlessNoise(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        super.w(tag, msg);
        com.zenvaria.support.util.DiagLog.logUnlessNoise(tag, "W " + msg);
    }

    @Override
    public void e(String tag, String msg) {
        super.e(tag, msg);
        com.zenvaria.support.util.DiagLog.logUnlessNoise(tag, "E " + msg);
    }

    @Override
    public void d(String tag, String msg) {
        super.d(tag, msg);
        com.zenvaria.support.util.DiagLog.logUnlessNoise(tag, msg);
    }

    @Override
    public void i(String tag, String msg, Throwable t) {
        super.i(tag, msg, t);
        com.zenvaria.support.util.DiagLog.logThrowableUnlessNoise(tag, msg, t);
    }

    @Override
    public void e(String tag, String msg, Throwable t) {
        super.e(tag, msg, t);
        com.zenvaria.support.util.DiagLog.logThrowableUnlessNoise(tag, "E " + msg, t);
    }

    @Override
    public void d(String tag, String msg, Throwable t) {
        super.d(tag, msg, t);
        com.zenvaria.support.util.DiagLog.logThrowableUnlessNoise(tag, msg, t);
    }

    @Override
    public void w(String tag, String msg, Throwable t) {
        super.w(tag, msg, t);
        com.zenvaria.support.util.DiagLog.logThrowableUnlessNoise(tag, "W " + msg, t);
    }

    @Override
    public void w(String tag, Throwable t) {
        super.w(tag, t);
        // This overload has no message, so just "W" is passed as the text.
        com.zenvaria.support.util.DiagLog.logThrowableUnlessNoise(tag, "W", t);
    }
}
