/*
 * Provides two diagnostic OkHttp interceptors and a shared record of the latest failure. CALL
 * wraps each whole call. It times the call and logs the method, the trimmed URL, the HTTP status
 * and any business code found at the start of the body. It reports HTTP errors, business code 500
 * and connection failures through DiagLog, and writes HTTP errors and non-cancel IOExceptions into
 * the four lastFailure fields through noteFailure. NETWORK logs the socket address and any
 * non-direct proxy the connection used. Both pass URLs through shortUrl, so the query string never
 * reaches the logs.
 */
package com.zenvaria.support.request.net;

import android.os.SystemClock;

import com.zenvaria.support.util.DiagLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Connection;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 两条诊断用拦截器：
 *
 * <ul>
 *   <li><b>CALL</b>：每次调用打一行日志，HTTP 错误、业务 code 500 和连接失败另行上报。</li>
 *   <li><b>NETWORK</b>：打出底层连到了哪个地址、是否经过代理。</li>
 * </ul>
 *
 * <p>{@code shortUrl} 去掉 query，日志里只留 scheme+host+path。
 */
public final class DiagInterceptors {
    private DiagInterceptors() {
    }

    /**
     * Captures the digits after a JSON-style "code" key, whether or not the value is quoted, and
     * keeps a leading minus sign. For a body starting {"code":"500",...}, group 1 is 500.
     */
    private static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"?(-?\\d+)");

    /** 最近一次失败的异常。HTTP 错误时为 {@code null}。 */
    public static volatile Throwable lastFailure;
    /** {@link #lastFailure} 对应的 HTTP 码。0 = IOException（没连上），非 0 = 对方回了错误码。 */
    public static volatile int lastFailureHttp;
    /** 失败请求的 host。 */
    public static volatile String lastFailureHost;
    /** 失败时刻，{@code SystemClock.elapsedRealtime()}。 */
    public static volatile long lastFailureAt;

    /**
     * Callers pass a null exception with the HTTP status for an error response, or the IOException
     * with 0 when no response came back. The timestamp uses the monotonic elapsed-realtime clock,
     * so it should only be compared with other elapsedRealtime readings.
     */
    private static void noteFailure(Throwable t, int http, String host) {
        lastFailure = t;
        lastFailureHttp = http;
        lastFailureHost = host;
        lastFailureAt = SystemClock.elapsedRealtime();
    }

    /**
     * 每次调用记一行"接口在发什么"，连不上也记。
     * 被取消的调用只记日志，不上报、不记失败。
     */
    public static final Interceptor CALL = new Interceptor() {
        @Override public Response intercept(Chain chain) throws IOException {
            Request req = chain.request();
            // Wall-clock start. The elapsed ms logged on both the success path and the exception
            // path is measured from here.
            long t0 = System.currentTimeMillis();
            try {
                Response resp = chain.proceed(req);
                String code = "";
                try {
                    // 只看正文开头，从中找业务 "code"
                    String head = BodyPeek.head(resp, 4 * 1024);
                    Matcher m = CODE.matcher(head == null ? "" : head);
                    if (m.find()) code = " code=" + m.group(1);
                } catch (Throwable ignore) {}
                long ms = System.currentTimeMillis() - t0;
                DiagLog.log("api", req.method() + " " + shortUrl(req.url())
                        + " -> HTTP " + resp.code() + code + " " + ms + "ms");

                // 去掉 " code=" 前缀，只留业务码本身
                String bizCode = "";
                // code is either empty or " code=" (six characters) followed by digits, so a
                // length over 6 means a code was found. For " code=500", bizCode becomes "500".
                if (code.length() > 6) bizCode = code.substring(6);

                String path = req.url().encodedPath();
                // A status of 400 or above wins: the call is reported as an HTTP error even if the
                // body also carries code 500, and only this branch updates lastFailure. The last
                // argument joins path and status, so path "/v1/list" with 404 gives "/v1/list404".
                if (resp.code() >= 400) {
                    noteFailure(null, resp.code(), req.url().host());
                    DiagLog.reportError("warn", "api_http_error",
                            "接口 HTTP " + resp.code() + " " + path, null,
                            DiagLog.mapOf("path", path, "http", resp.code(), "ms", ms),
                            path + resp.code());
                } else if ("500".equals(bizCode)) {
                    DiagLog.reportError("warn", "api_biz_error",
                            "接口返回 code " + bizCode + " " + path, null,
                            DiagLog.mapOf("path", path, "code", bizCode, "ms", ms),
                            path + bizCode);
                }
                return resp;
            } catch (IOException e) {
                long ms = System.currentTimeMillis() - t0;
                // SocketTimeoutException 虽是 InterruptedIOException 的子类，但表示超时而非取消
                boolean canceled = !(e instanceof SocketTimeoutException)
                        && (e instanceof InterruptedIOException
                        || "Canceled".equalsIgnoreCase(String.valueOf(e.getMessage())));
                // A plain InterruptedIOException counts as canceled, but a SocketTimeoutException
                // does not. Any other IOException counts as canceled only if its message is
                // "Canceled" in any letter case. A canceled call is rethrown untouched.
                if (canceled) {
                    DiagLog.log("api", req.method() + " " + shortUrl(req.url()) + " 取消 " + ms + "ms");
                    throw e;
                }
                // Status 0 marks a failure with no HTTP response. The original exception is
                // rethrown afterwards, so the caller still sees it.
                noteFailure(e, 0, req.url().host());
                DiagLog.reportError("warn", "api_failed",
                        "接口连不上 " + shortUrl(req.url()) + " " + ms + "ms", e,
                        DiagLog.mapOf("path", req.url().encodedPath(), "host", req.url().host(), "ms", ms),
                        req.url().host() + req.url().encodedPath());
                throw e;
            }
        }
    };

    /** 打出底层连到了哪个地址；走了非直连代理时一并打出代理。 */
    public static final Interceptor NETWORK = new Interceptor() {
        @Override public Response intercept(Chain chain) throws IOException {
            // A null connection or route simply leaves via empty.
            Connection conn = chain.connection();
            String via = "";
            try {
                // 取路由信息出错时只省略 "via" 这一段，不影响请求本身
                if (conn != null && conn.route() != null) {
                    // A direct route logs only " via " plus the socket address. A route through a
                    // non-DIRECT proxy also appends " proxy " and the proxy's toString.
                    via = " via " + conn.route().socketAddress()
                            + (conn.route().proxy() != null && conn.route().proxy().type() != Proxy.Type.DIRECT ? " proxy " + conn.route().proxy() : "");
                }
            } catch (Throwable ignore) {}
            DiagLog.log("net", chain.request().method() + " " + shortUrl(chain.request().url()) + via);
            return chain.proceed(chain.request());
        }
    };

    /** scheme://host(:port)/path —— 去掉 query，默认端口不写。 */
    static String shortUrl(HttpUrl u) {
        int port = u.port();
        return u.scheme() + "://" + u.host() + (port == HttpUrl.defaultPort(u.scheme()) ? "" : ":" + port) + u.encodedPath();
    }
}
