/*
 * Builds OkHttp clients that share one setup: diagnostic call and network interceptors, hook
 * interceptors, no redirects, fixed timeouts, a fresh dispatcher and a custom SSL socket factory.
 * One client is built when the class loads and handed out by get(), while create() builds a new
 * one on each call.
 */
package com.zenvaria.support.request.core;

import android.util.Log;

import com.zenvaria.support.request.MineSSLFactory;
import com.zenvaria.support.request.net.DiagInterceptors;
import com.zenvaria.support.request.net.NetHooks;
import com.zenvaria.support.request.ssl.XHttpSSLBuilder;
import com.zenvaria.support.request.ssl.XUnsafeHttpSSLBuilder;
import com.zenvaria.support.xlog.XLog;

import app.config.AppConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public final class XHttpClient {
    private final static String TAG = "XHttpClient";

    private static XHttpSSLBuilder xHttpSSLBuilder = new XUnsafeHttpSSLBuilder();

    /**
     * Set once by the static initializer and never reassigned, so every get() caller shares the
     * same client and dispatcher.
     */
    private static OkHttpClient okHttpClient;

    static {
        okHttpClient = getOkHttpClient();
    }

    private XHttpClient() {
    }

    /**
     * Each call returns a separate client with its own dispatcher, independent of the shared
     * instance.
     */
    public static OkHttpClient create() {
        return getOkHttpClient();
    }

    public static OkHttpClient get() {
        XLog.info("zxh", "Dispatcher setMaxRequests: " + okHttpClient.dispatcher().getMaxRequests());
        return okHttpClient;
    }

    private static OkHttpClient getOkHttpClient() {

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        // 诊断拦截器
        builder.addInterceptor(DiagInterceptors.CALL);
        builder.addNetworkInterceptor(DiagInterceptors.NETWORK);

        NetHooks.install(builder);

        // Application interceptors run in the order they are added, so this one runs after the
        // diagnostic CALL interceptor and anything install registered.
        builder.addInterceptor(NetHooks.API_INTERCEPTOR);

        NetHooks.guardLast(builder);

        builder.followRedirects(false);  //设置为不允许重定向
        builder.followSslRedirects(false);  //https与http之间的重定向

        // The socket factory comes last, so if it throws, the timeouts and dispatcher are already
        // set and only TLS keeps OkHttp's default.
        try {
            builder.connectTimeout(5, TimeUnit.SECONDS);
            builder.readTimeout(15, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);
            builder.dispatcher(new Dispatcher());
            builder.sslSocketFactory(MineSSLFactory.getSocketFactory(AppConfig.application));
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }


        // The exception is caught above, so build() still runs and a client is returned even when
        // setup partly fails.
        return builder.build();
    }

}
