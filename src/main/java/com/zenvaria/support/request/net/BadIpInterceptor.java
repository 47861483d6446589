/*
 * OkHttp interceptor that reports the remote IP used by a request to AppDns.markBad. It does this
 * when the response status is 5xx, or when the call throws an IOException classed as a node fault.
 * The IP is read from the connection route before the call proceeds. Without a connection, nothing
 * is marked. Responses and exceptions always pass through unchanged.
 */
package com.zenvaria.support.request.net;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import javax.net.ssl.SSLException;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** 请求实际拨号到某 IP 后出 5xx 或节点故障类异常（超时/重置/TLS/EOF 等，已取到 socketAddress）时，
 *  将该 IP 标记失效：后续解析排到后面、全坏触发备用补救。取不到 socketAddress 不判定。 */
public final class BadIpInterceptor implements Interceptor {

    /**
     * Stateless, so the single shared instance can be added to any number of clients.
     */
    public static final BadIpInterceptor INSTANCE = new BadIpInterceptor();

    private BadIpInterceptor() { }

    /** 节点故障类异常：连接/读写/TLS/EOF 等需换 IP 的异常判定（主动取消/关闭不算） */
    static boolean isNodeFault(IOException e) {
        String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.US);
        // Cancellations and locally closed sockets are excluded from the blacklist. They are
        // matched by exact or partial message text, compared in lowercase.
        if (msg.equals("socket closed") || msg.contains("socket is closed") || msg.equals("canceled")) return false;
        return e instanceof SocketTimeoutException
                || e instanceof SocketException // Reset/Aborted/Refused/Connection timed out
                || e instanceof SSLException
                || e instanceof EOFException;
    }

    @Override public Response intercept(Chain chain) throws IOException {
        Request req = chain.request();
        InetAddress ip = null;
        try {
            // chain.connection() is null in an OkHttp application interceptor, so marking only
            // happens when this is installed as a network interceptor.
            Connection conn = chain.connection();
            if (conn != null && conn.route() != null && conn.route().socketAddress() != null)
                ip = conn.route().socketAddress().getAddress();
        } catch (Exception ignored) { } // 取不到连接即不判定
        try {
            Response resp = chain.proceed(req);
            int code = resp.code();
            // The IP is marked against the request URL's host, matching the key AppDns uses for
            // lookups.
            if (code >= 500 && ip != null) AppDns.get().markBad(req.url().host(), ip);
            return resp;
        } catch (IOException e) { // 节点故障类异常也标记该 IP
            if (ip != null && isNodeFault(e)) AppDns.get().markBad(req.url().host(), ip);
            throw e; // 异常照常上抛
        }
    }
}
