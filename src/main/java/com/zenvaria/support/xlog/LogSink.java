/*
 * Contract for log sinks: verbose, debug, info, warn, error and wtf levels, each taking a tag and,
 * depending on the overload, a message and a throwable. Warn and wtf also take a throwable alone.
 * XLog forwards every call to one instance.
 */
package com.zenvaria.support.xlog;

public interface LogSink {
    void w(String tag, Throwable t);

    void w(String tag, String msg, Throwable t);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable t);

    void i(String tag, String msg);

    void wtf(String tag, Throwable t);

    void i(String tag, String msg, Throwable t);

    void w(String tag, String msg);

    void wtf(String tag, String msg, Throwable t);

    void wtf(String tag, String msg);

    void d(String tag, String msg);

    void d(String tag, String msg, Throwable t);

    void v(String tag, String msg);

    void v(String tag, String msg, Throwable t);

}
