/*
 * Static front for logging that forwards each call to one shared LogSink, creating an
 * AndroidLogSink on first use unless setSink has installed another. Every level except error is
 * skipped when enabled is false; error calls always reach the sink.
 */
package com.zenvaria.support.xlog;

public class XLog {

    private static LogSink sink;

    private static boolean initialized = false;

    /**
     * Checks once without and once inside the class lock, so only the first calls pay for locking;
     * a sink is created whenever none is set, even if initialized is already true.
     */
    static void ensureSink() {
        if (!initialized || sink == null) {
            synchronized (XLog.class) {
                if (!initialized || sink == null) {
                    sink = new AndroidLogSink();
                    initialized = true;
                }
            }
        }
    }


    private static boolean enabled = true;

    public static void debug(String tag, String msg) {
        if (enabled) {
            ensureSink();
            sink.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Throwable t) {
        if (enabled) {
            ensureSink();
            sink.d(tag, msg, t);
        }
    }

    public static void setDebuggable(boolean debug) {

    }

    public static void error(String tag, String msg) {
        ensureSink();
        sink.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        ensureSink();
        sink.e(tag, msg, t);
    }

    /**
     * Logs an empty message with the throwable through the three-argument overload.
     */
    public static void error(String tag, Throwable t) {
        error(tag, "", t);
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            ensureSink();
            sink.i(tag, msg);
        }
    }

    public static void info(String tag, String msg, Throwable t) {
        if (enabled) {
            ensureSink();
            sink.i(tag, msg, t);
        }
    }

    /**
     * Null installs a fresh AndroidLogSink instead of leaving no sink; setting initialized keeps
     * ensureSink from replacing the chosen sink.
     */
    public static void setSink(LogSink sink) {
        XLog.sink = sink == null ? new AndroidLogSink() : sink;
        initialized = true;
    }

    public static void verbose(String tag, String msg) {
        if (enabled) {
            ensureSink();
            sink.v(tag, msg);
        }
    }

    public static void verbose(String tag, String msg, Throwable t) {
        if (enabled) {
            ensureSink();
            sink.v(tag, msg, t);
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            ensureSink();
            sink.w(tag, msg);
        }
    }

    public static void warn(String tag, String msg, Throwable t) {
        if (enabled) {
            ensureSink();
            sink.w(tag, msg, t);
        }
    }

    public static void warn(String tag, Throwable t) {
        if (enabled) {
            ensureSink();
            sink.w(tag, t);
        }
    }

    public static void wtf(String tag, String msg) {
        if (enabled) {
            ensureSink();
            sink.wtf(tag, msg);
        }
    }

    public static void wtf(String tag, String msg, Throwable t) {
        if (enabled) {
            ensureSink();
            sink.wtf(tag, msg, t);
        }
    }

    public static void wtf(String tag, Throwable t) {
        if (enabled) {
            ensureSink();
            sink.wtf(tag, t);
        }
    }
}
