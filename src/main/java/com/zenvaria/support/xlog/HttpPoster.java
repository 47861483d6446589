/*
 * Sends HTTP requests asynchronously through one OkHttpClient from LegacyTlsCompat and delivers
 * the outcome on the main thread. postForm gets the lazily created singleton, whose constructor
 * sets the static client and a Handler bound to the main looper. doPost builds the request and
 * enqueues it, and OkHttp's background callback is posted to that handler through notifySuccess or
 * notifyFailure. Without a form the request is a GET, and the callback receives the Response
 * unread.
 */
package com.zenvaria.support.xlog;

import android.os.Handler;
import android.os.Looper;

import com.zenvaria.support.request.LegacyTlsCompat;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP 请求客户端。
 *
 * <p>OkHttp 客户端由 {@link LegacyTlsCompat} 创建，结果回调在主线程执行。
 */
public class HttpPoster {

    private HttpPoster() {
        // client is static but set here, so it exists only after getInstance has built an
        // instance; doPost depends on that order.
        client = LegacyTlsCompat.newClient();
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * HTTP 请求结果回调接口。
     */
    public interface ResponseCallback {
        void onResponse(Response response) throws IOException;

        void onFailure(IOException e);
    }

    /**
     * 异步发送请求；form 不为 null 时以表单 POST 提交，headerValue 不为 null 时附加该请求头。
     */
    public static void postForm(String url,
                                Map<String, String> form,
                                String headerTag,
                                String headerValue,
                                ResponseCallback callback) {

        HttpPoster instance = HttpPoster.getInstance();
        instance.doPost(url, form, headerTag, headerValue, callback);

    }


    private void notifyFailure(final IOException e, final ResponseCallback callback) {

        mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                // A null callback is allowed; the failure is then dropped.
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * The Response is passed on unread and unclosed, so the callback owns closing its body. With no
     * callback, or when the callback throws an IOException, it is closed here.
     */
    private void notifySuccess(final Response o, final ResponseCallback callback) {

        mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    try {
                        callback.onResponse(o);
                    } catch (IOException e) {
                        o.close();
                        e.printStackTrace();
                    }
                } else {
                    o.close();
                }
            }
        });
    }

    private static HttpPoster instance;

    /**
     * Creates the single instance on first use; its client and handler then serve every later
     * request.
     */
    private static HttpPoster getInstance() {
        if (instance == null) {
            synchronized (OkHttpClient.class) {
                instance = new HttpPoster();
            }
        }
        return instance;
    }

    private static OkHttpClient client;

    private void doPost(String url,
                        Map<String, String> form,
                        String headerTag,
                        String headerValue,
                        final ResponseCallback callback) {

        Request.Builder builder = new Request.Builder();
        // With a form, each entry becomes a field and the request becomes a POST; null values are
        // sent as empty strings, so {a=1, b=null} encodes as a=1&b=.
        if (form != null) {
            FormBody.Builder fbuider = new FormBody.Builder();
            for (java.util.Iterator<Map.Entry<String, String>> it = form.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> en = it.next();
                fbuider.add(en.getKey(), en.getValue() == null ? "" : en.getValue());
            }
            builder.post(fbuider.build());
        }
        // headerTag must be non-null whenever headerValue is, because addHeader rejects a null
        // name.
        if (headerValue != null) {
            builder.addHeader(headerTag, headerValue);
        }
        // An unparseable url makes this throw in the caller's thread instead of reaching
        // onFailure.
        Request request = builder.url(url).build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call arg0, IOException arg1) {
                // Runs on an OkHttp worker thread, so the callback is handed to the main thread
                // first.
                notifyFailure(arg1, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Ownership of the unread response passes to notifySuccess, which closes it only
                // when there is no callback or the callback throws an IOException.
                notifySuccess(response, callback);
            }
        });
    }

    private Handler mainThreadHandler;
}
