/*
 * Supplies shared OkHttp hooks and the helpers that attach them to a client builder. install sets
 * DNS, which forwards every lookup to AppDns. It adds BadIpInterceptor as a network interceptor
 * once and calls guardLast, so CONNECT_GUARD ends up as the last application interceptor.
 * CONNECT_GUARD turns IllegalArgumentException or IllegalStateException raised inside okhttp3
 * classes into SSLException after reporting it. API_INTERCEPTOR rereads a volatile field on each
 * call, so it can be installed once and retargeted later.
 */
package com.zenvaria.support.request.net;

import com.zenvaria.support.util.DiagLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * 装到 okhttp client 上的 DNS 与拦截器。
 */
public final class NetHooks {
    private NetHooks() {}

    /** 所有 okhttp client 的默认 DNS，交给 {@link AppDns}。 */
    @SuppressWarnings("NullableProblems")
    public static final Dns DNS = new Dns() {
        @Override public List<InetAddress> lookup(String host) throws UnknownHostException {
            return AppDns.get().lookup(host);
        }
    };

    /**
     * 把 okhttp 内部抛出的 {@link IllegalArgumentException} / {@link IllegalStateException}
     * 折成 {@link SSLException}（一种 IOException），按网络错误处理并上报。
     * 栈顶不在 {@code okhttp3.} 的异常原样抛出。
     *
     * <p>须放在拦截器最后（见 {@link #guardLast}）。</p>
     */
    public static final Interceptor CONNECT_GUARD = new Interceptor() {
        @Override public Response intercept(Chain chain) throws IOException {
            try {
                return chain.proceed(chain.request());
            } catch (IllegalArgumentException | IllegalStateException e) {
                // Only the top stack frame is checked. An IllegalStateException whose first frame
                // is in an app class is rethrown as is, without a report.
                if (!fromOkHttp(e)) throw e;
                String host = chain.request().url().host();
                // The last argument joins the exception's simple class name, "|" and the host.
                DiagLog.reportError("warn", "okhttp_connect_bug",
                        "连接 " + host + " 时 okhttp 内部异常（已当成网络错误）",
                        e, DiagLog.mapOf("host", host),
                        e.getClass().getSimpleName() + "|" + host);
                // SSLException is an IOException, so the failure reaches callers along the normal
                // network-error path, with the original kept as its cause.
                throw new SSLException("okhttp: " + e.getMessage(), e);
            }
        }
    };

    static boolean fromOkHttp(Throwable e) {
        StackTraceElement[] s = e.getStackTrace();
        // A null or empty stack trace counts as not coming from okhttp.
        return s != null && s.length > 0 && s[0].getClassName().startsWith("okhttp3.");
    }

    /** 幂等地把 {@link #CONNECT_GUARD} 移到拦截器尾部。 */
    public static OkHttpClient.Builder guardLast(OkHttpClient.Builder b) {
        // Remove-then-add moves an existing copy to the end instead of adding a second one, so
        // calling this repeatedly keeps the guard last.
        b.interceptors().remove(CONNECT_GUARD);
        b.interceptors().add(CONNECT_GUARD);
        return b;
    }

    /** 装上 DNS、{@link BadIpInterceptor} 和 {@link #CONNECT_GUARD}，可重复调用。 */
    public static OkHttpClient.Builder install(OkHttpClient.Builder b) {
        b.dns(DNS);
        // This contains check is what stops repeated install calls from adding BadIpInterceptor
        // twice. Setting DNS again has no extra effect.
        if (!b.networkInterceptors().contains(BadIpInterceptor.INSTANCE)) {
            b.addNetworkInterceptor(BadIpInterceptor.INSTANCE);
        }
        return guardLast(b);
    }

    private static volatile Interceptor apiInterceptor;

    /** 设置 {@link #API_INTERCEPTOR} 转交的拦截器；{@code null} 表示直接放行。 */
    public static void setApiInterceptor(Interceptor i) {
        apiInterceptor = i;
    }

    /** 转交给 {@link #setApiInterceptor} 设置的拦截器，未设置时直接放行。 */
    public static final Interceptor API_INTERCEPTOR = new Interceptor() {
        @Override public Response intercept(Chain chain) throws IOException {
            // The field is read once into a local variable, so a concurrent setApiInterceptor call
            // affects only later requests, never one already in progress.
            Interceptor i = apiInterceptor;
            return i == null ? chain.proceed(chain.request()) : i.intercept(chain);
        }
    };
}
