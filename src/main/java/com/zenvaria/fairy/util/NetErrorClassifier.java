/*
 * Turns a failed request into a short error code string. classify first checks the exception's
 * cause chain, then HTTP status failures. It then passes most positive error codes through as
 * numbers, and last matches keywords in the lowercased message, ending with E-OTHER. DNS and
 * unreachable failures are split by isNetworkConnected: E-NET when the device is offline, and
 * E-DNS or E-CONN when it is online.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

public final class NetErrorClassifier {

    public static final String ERR_NET = "E-NET";
    public static final String ERR_DNS = "E-DNS";
    public static final String ERR_TIMEOUT = "E-TIME";
    public static final String ERR_CONN = "E-CONN";
    public static final String ERR_SSL = "E-SSL";
    public static final String ERR_DATA = "E-DATA";
    public static final String ERR_HTTP = "E-HTTP";
    public static final String ERR_OTHER = "E-OTHER";

    // 从 "...not 200..." 类错误消息中取出其后的第一个三位数字作为 HTTP 状态码。
    private static final Pattern HTTP_STATUS_PATTERN = Pattern.compile("not 200\\D*(\\d{3})");

    // 这两个错误码不当作码号透传，改走消息识别流程。
    private static final int SPECIAL_CODE_A = 123456;
    private static final int SPECIAL_CODE_B = 123123;

    private NetErrorClassifier() {}

    public static String classify(Context context, int errorCode, String raw, Throwable t) {
        String typed = classifyThrowable(context, t);
        if (typed != null) {
            return typed;
        }
        String msg = raw == null ? "" : raw.toLowerCase(Locale.US);
        // Error code -200 with "httpcode not 200, code=404" gives "E-HTTP 404". With no
        // three-digit number after "not 200" it gives plain E-HTTP.
        if (errorCode == -200 || msg.contains("ttpcode not 200")) {
            Matcher m = HTTP_STATUS_PATTERN.matcher(msg);
            if (m.find()) {
                return ERR_HTTP + " " + m.group(1);
            }
            return ERR_HTTP;
        }
        // Other positive codes are returned as digits, so 502 gives "502". Zero and negative codes
        // fall to message matching.
        if (errorCode != SPECIAL_CODE_A && errorCode != SPECIAL_CODE_B && errorCode > 0) {
            return String.valueOf(errorCode);
        }
        String msgType = classifyMessage(context, msg);
        return msgType != null ? msgType : ERR_OTHER;
    }

    /**
     * Order decides overlaps: "ssl handshake timed out" is E-SSL because SSL words are checked
     * before timeout words. An empty message returns null, so classify reports E-OTHER.
     */
    private static String classifyMessage(Context context, String msg) {
        if (msg.isEmpty()) {
            return null;
        }
        if (msg.contains("unable to resolve host") || msg.contains("no address associated")) {
            return isNetworkConnected(context) ? ERR_DNS : ERR_NET;
        }
        if (msg.contains("ssl") || msg.contains("certificate") || msg.contains("trust anchor") || msg.contains("handshake")) {
            return ERR_SSL;
        }
        if (msg.contains("timeout") || msg.contains("timed out") || msg.contains("time out")) {
            return ERR_TIMEOUT;
        }
        if (msg.contains("network is unreachable")) {
            return isNetworkConnected(context) ? ERR_CONN : ERR_NET;
        }
        if (msg.contains("failed to connect")
                || msg.contains("connection reset")
                || msg.contains("connection refused")
                || msg.contains("broken pipe")) {
            return ERR_CONN;
        }
        if (msg.contains("json") || msg.contains("expected begin_") || msg.contains("解析异常")) {
            return ERR_DATA;
        }
        return null;
    }

    /**
     * Walks at most 10 links of the cause chain, so a cyclic or very deep chain still ends.
     * Returns null when nothing matches.
     */
    public static String classifyThrowable(Context context, Throwable t) {
        int guard = 0;
        Throwable current = t;
        while (current != null && guard < 10) {
            if (current instanceof UnknownHostException) {
                return isNetworkConnected(context) ? ERR_DNS : ERR_NET;
            }
            if (current instanceof SSLException || current instanceof CertificateException) {
                return ERR_SSL;
            }
            if (current instanceof SocketTimeoutException) {
                return ERR_TIMEOUT;
            }
            // ConnectException and NoRouteToHostException are SocketException subclasses, so they
            // are tested before the general SocketException branch to get the offline check.
            if (current instanceof ConnectException || current instanceof NoRouteToHostException) {
                return isNetworkConnected(context) ? ERR_CONN : ERR_NET;
            }
            if (current instanceof SocketException) {
                // String.valueOf keeps a null message from throwing; it becomes "null".
                String sm = String.valueOf(current.getMessage()).toLowerCase(Locale.US);
                if (sm.contains("unreachable")) {
                    return isNetworkConnected(context) ? ERR_CONN : ERR_NET;
                }
                return ERR_CONN;
            }
            // SocketTimeoutException is also an InterruptedIOException but is caught above, so
            // this branch takes the remaining interrupted IO.
            if (current instanceof InterruptedIOException) {
                return ERR_TIMEOUT;
            }
            String className = current.getClass().getName();
            // Any exception whose fully qualified class name contains Json or json counts as bad
            // data, including a match in the package name.
            if (className.contains("Json") || className.contains("json")) {
                return ERR_DATA;
            }
            // This message test is case-sensitive, unlike classifyMessage, which works on
            // lowercased text.
            if (current instanceof IllegalStateException && String.valueOf(current.getMessage()).contains("Expected BEGIN_")) {
                return ERR_DATA;
            }
            current = current.getCause();
            guard++;
        }
        return null;
    }

    /**
     * When the state cannot be read (null context, no service, or an exception), this answers
     * true, so such errors come out as E-DNS or E-CONN rather than E-NET.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return true;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return true;
            }
            NetworkInfo active = cm.getActiveNetworkInfo();
            return active != null && active.isConnected();
        } catch (Throwable ignore) {
            return true;
        }
    }
}
