/*
 * init builds one OkHttpClient through LegacyTlsCompat and makes it Glide's loader from GlideUrl
 * to InputStream. For each image, Glide asks the Factory's loader for LoadData, which pairs the
 * URL with a new Fetcher. The Fetcher runs the request in loadData, hands over the body stream,
 * and closes it in cleanup, while cancel may arrive from another thread. All fetchers share the
 * one client and its connection pool.
 */
package com.zenvaria.fairy.util.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zenvaria.support.request.LegacyTlsCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Makes Glide load http(s) images through an OkHttp client set up like the app's others (AppDns,
 * the TLS compat roots), instead of HttpURLConnection.
 */
public final class GlideOkHttpSetup {

    private GlideOkHttpSetup() {
    }

    public static void init(Context context) {
        // replace removes any loaders Glide already had for GlideUrl to InputStream, so no
        // fallback to the default stack remains.
        OkHttpClient client = LegacyTlsCompat.applyWithNewRoots(new OkHttpClient.Builder()).build();
        Glide.get(context).getRegistry().replace(GlideUrl.class, InputStream.class, new Factory(client));
    }

    private static final class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final OkHttpClient client;

        Factory(OkHttpClient client) {
            this.client = client;
        }

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new ModelLoader<GlideUrl, InputStream>() {
                @Override
                public LoadData<InputStream> buildLoadData(@NonNull GlideUrl url, int width, int height, @NonNull Options options) {
                    // The GlideUrl is the cache key, so two URLs that differ only in their headers
                    // are cached apart.
                    return new LoadData<>(url, new Fetcher(client, url));
                }

                @Override
                public boolean handles(@NonNull GlideUrl url) {
                    return true;
                }
            };
        }

        @Override
        public void teardown() {
        }
    }

    private static final class Fetcher implements DataFetcher<InputStream> {
        private final OkHttpClient client;
        private final GlideUrl url;
        /**
         * call is volatile because cancel runs on a different thread from loadData and must see
         * the call once it is created.
         */
        private volatile Call call;
        /**
         * Kept so cleanup can close the body after Glide has read the stream, which also releases
         * the connection.
         */
        private ResponseBody body;

        Fetcher(OkHttpClient client, GlideUrl url) {
            this.client = client;
            this.url = url;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            Request.Builder builder = new Request.Builder().url(url.toStringUrl());
            for (Map.Entry<String, String> header : url.getHeaders().entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
            call = client.newCall(builder.build());
            try {
                // execute blocks this thread until the response headers arrive; a cancel during it
                // surfaces as an IOException and is reported below as a failed load.
                Response response = call.execute();
                body = response.body();
                // A status outside 200-299, e.g. 404, is reported as a failure carrying the code
                // and URL instead of handing the error page to the decoder; body stays set, so
                // cleanup still closes it.
                if (!response.isSuccessful() || body == null) {
                    callback.onLoadFailed(new IOException("HTTP " + response.code() + " " + url.toStringUrl()));
                    return;
                }
                // The stream is not closed here, because Glide reads it and then calls cleanup.
                callback.onDataReady(body.byteStream());
            } catch (IOException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            if (body != null) body.close();
        }

        @Override
        public void cancel() {
            Call c = call;
            if (c != null) c.cancel();
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}
