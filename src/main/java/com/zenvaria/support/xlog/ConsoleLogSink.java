/*
 * Writes every level to standard output as "[LEVEL][tag]" followed directly by the message, e.g.
 * "[D][Net]hello". Overloads with a throwable append ", " and the stack frames. It uses only
 * System.out and no Android classes.
 */
package com.zenvaria.support.xlog;

public class ConsoleLogSink implements LogSink {
    /**
     * warn 级别，仅输出异常堆栈信息
     */
    @Override
    public void w(String tag, Throwable e) {
        // A null throwable prints the word "null" after the tag, because formatStackTrace returns
        // null and string concatenation renders it that way.
        System.out.println("[W][" + tag + "]" + formatStackTrace(e));
    }

    @Override
    public void wtf(String tag, String msg, Throwable e) {
        System.out.println("[WTF][" + tag + "]" + msg + ", " + formatStackTrace(e));
    }

    /**
     * warn 级别，栈信息和自定义信息
     */
    @Override
    public void w(String tag, String msg, Throwable e) {
        System.out.println("[W][" + tag + "]" + msg + ", " + formatStackTrace(e));
    }

    @Override
    public void d(String tag, String msg) {
        System.out.println("[D][" + tag + "]" + msg);
    }

    @Override
    public void e(String tag, String msg) {
        System.out.println("[E][" + tag + "]" + msg);
    }

    @Override
    public void wtf(String tag, String msg) {
        System.out.println("[WTF][" + tag + "]" + msg);
    }

    @Override
    public void e(String tag, String msg, Throwable e) {
        // e("Net", "boom", ex) prints "[E][Net]boom, " followed by one frame per line.
        System.out.println("[E][" + tag + "]" + msg + ", " + formatStackTrace(e));
    }

    @Override
    public void v(String tag, String msg, Throwable e) {
        System.out.println("[V][" + tag + "]" + msg + ", " + formatStackTrace(e));
    }

    @Override
    public void i(String tag, String msg) {
        System.out.println("[I][" + tag + "]" + msg);
    }

    @Override
    public void wtf(String tag, Throwable e) {
        System.out.println("[WTF][" + tag + "]" + formatStackTrace(e));
    }

    @Override
    public void d(String tag, String msg, Throwable e) {
        System.out.println("[D][" + tag + "]" + msg + ", " + formatStackTrace(e));
    }

    @Override
    public void i(String tag, String msg, Throwable e) {
        System.out.println("[I][" + tag + "]" + msg + ", " + formatStackTrace(e));
    }

    @Override
    public void v(String tag, String msg) {
        System.out.println("[V][" + tag + "]" + msg);
    }

    @Override
    public void w(String tag, String msg) {
        System.out.println("[W][" + tag + "]" + msg);
    }


    // 把异常堆栈逐行拼成字符串；异常为 null 时返回 null
    private String formatStackTrace(Throwable e) {
        // Only the frames are written: the exception's class, message and cause chain are left
        // out. Each frame ends with a newline, so println adds an empty line after the trace.
        if (e == null) return null;
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackArray = e.getStackTrace();
        for (StackTraceElement aStackArray : stackArray) {
            sb.append(aStackArray.toString());
            sb.append("\n");
        }
        return sb.toString();
    }


}
