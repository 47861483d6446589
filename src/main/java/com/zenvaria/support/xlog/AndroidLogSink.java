/*
 * Sends only error and wtf messages to Android logcat; each debug, verbose, info and warn method
 * has an empty body, so those levels are dropped here. XLog creates this sink when none has been
 * set, and FileLogSink extends it to add DiagLog output.
 */
package com.zenvaria.support.xlog;

import android.util.Log;

public class AndroidLogSink implements LogSink {
    @Override
    public void w(String tag, Throwable t) {

    }

    @Override
    public void w(String tag, String msg, Throwable t) {

    }

    @Override
    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    @Override
    public void i(String tag, String msg) {

    }

    @Override
    public void wtf(String tag, Throwable t) {

        Log.wtf(tag, t);
    }

    @Override
    public void i(String tag, String msg, Throwable t) {

    }

    @Override
    public void w(String tag, String msg) {

    }

    @Override
    public void wtf(String tag, String msg, Throwable t) {
        Log.wtf(tag, msg, t);
    }

    @Override
    public void wtf(String tag, String msg) {
        Log.wtf(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {

    }

    @Override
    public void d(String tag, String msg, Throwable t) {

    }

    @Override
    public void v(String tag, String msg) {

    }

    @Override
    public void v(String tag, String msg, Throwable t) {

    }
}
