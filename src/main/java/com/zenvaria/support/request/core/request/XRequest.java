/*
 * A builder collects the URL, method, headers, sorted parameters, file parts, timeout, retry count
 * and converter. observable wraps call in a deferred source, so nothing is sent until
 * subscription. Each subscription or retry runs execute again from the start: interceptors,
 * buildRequest, the blocking OkHttp call, decompression, conversion and the envelope check. The
 * request object is mutable and shared by those runs, so changes an interceptor makes stay in
 * place for later attempts.
 */
package com.zenvaria.support.request.core.request;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvaria.dal.http.response.BaseHttpResponse;
import com.zenvaria.support.request.XHttpManager;
import com.zenvaria.support.request.core.XHttpClient;
import com.zenvaria.support.request.core.converter.ResponseConverter;
import com.zenvaria.support.request.core.interceptor.IRequestInterceptor;
import com.zenvaria.support.request.core.interceptor.IResponseInterceptor;
import com.zenvaria.support.request.gson.DalGsonHelper;
import com.zenvaria.support.request.gson.DefaultGsonResponseConverter;
import com.zenvaria.support.request.util.HttpException;

import io.reactivex.Observable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One HTTP call of the API. On subscription it runs XHttpManager's request interceptors, sends the
 * submitted parameters (POST: a JSON object body, or multipart when files are added; GET: the query
 * string) with the shared XHttpClient, turns a status other than 200 into HttpException, converts
 * the body (Gson by default), runs the response interceptors on the result and ends the stream
 * with the envelope's ApiException when its code is not 0. An IOException other than HttpException
 * is retried retryCount times.
 */
public class XRequest {

    /**
     * Used for a POST without files when no Content-Type header was added.
     */
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    private final String url;
    private String method = "POST";
    /**
     * TreeMap keeps keys sorted, so the JSON body, query string and form parts list them in key
     * order; a repeated key replaces the earlier value.
     */
    private final TreeMap<String, Object> parameters = new TreeMap<>();
    /**
     * Once set, buildRequest and toString use this map instead of parameters, which keeps what was
     * added.
     */
    private TreeMap<String, Object> submitParameters;
    /**
     * Insertion order is kept. addHeader stores String.valueOf(value), so a null value becomes the
     * text null.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, Object> configurations = new HashMap<>();
    private final List<FilePart> fileParts = new ArrayList<>();
    /**
     * Zero or less keeps the shared client's timeouts.
     */
    private long timeoutSeconds;
    /**
     * Number of resubscriptions, so the default of 1 allows two attempts in all.
     */
    private int retryCount = 1;
    private ResponseConverter responseConverter = DefaultGsonResponseConverter.create();

    private XRequest(String url) {
        this.url = url;
    }

    public static XRequest create(String url) {
        return new XRequest(url);
    }

    public XRequest addParameter(String key, Object value) {
        parameters.put(key, value);
        return this;
    }

    public XRequest addHeader(String key, Object value) {
        headers.put(key, String.valueOf(value));
        return this;
    }

    public TreeMap<String, Object> getParameters() {
        return parameters;
    }

    public void setSubmitParameters(TreeMap<String, Object> submitParameters) {
        this.submitParameters = submitParameters;
    }

    public String getUrl() {
        return url;
    }

    public XRequest setTimeoutSeconds(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }

    public XRequest addFileParameter(String key, String fileName, String fileType, File value) {
        fileParts.add(new FilePart(key, fileName, RequestBody.create(MediaType.parse(fileType), value)));
        return this;
    }

    public XRequest addFileParameter(String key, String fileName, String fileType, byte[] value) {
        fileParts.add(new FilePart(key, fileName, RequestBody.create(MediaType.parse(fileType), value)));
        return this;
    }

    public XRequest setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public XRequest addConfiguration(String key, Object value) {
        configurations.put(key, value);
        return this;
    }

    public XRequest get() {
        method = "GET";
        return this;
    }

    public XRequest post() {
        method = "POST";
        return this;
    }

    /**
     * Any value other than GET takes the body-building path in buildRequest.
     */
    public void setMethod(String method) {
        this.method = method;
    }

    public XRequest setResponseConverter(ResponseConverter responseConverter) {
        this.responseConverter = responseConverter;
        return this;
    }

    public <T> Observable<T> observable(Class<T> classType) {
        return observable((Type) classType);
    }

    /**
     * retry resubscribes only for IOExceptions that are not HttpException, so a non-200 status
     * ends the stream at once. With retryCount 2, two timeouts followed by a success give the
     * result on the third attempt.
     */
    public <T> Observable<T> observable(final Type type) {
        return Observable.fromCallable(() -> this.<T>call(type))
                .retry(retryCount, e -> e instanceof IOException && !(e instanceof HttpException));
    }

    /**
     * Callable may throw only Exception, so Exceptions and Errors pass through unchanged and any
     * other Throwable is wrapped.
     */
    private <T> T call(Type type) throws Exception {
        try {
            return execute(type);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    private <T> T execute(Type type) throws Throwable {
        // Interceptors run before buildRequest, so headers or parameters they set on this request
        // are part of what is sent. One that throws ends this attempt.
        for (IRequestInterceptor interceptor : XHttpManager.getInstance().getRequestInterceptors()) {
            interceptor.onRequestIntercept(this);
        }
        OkHttpClient client = XHttpClient.get();
        if (timeoutSeconds > 0) {
            // newBuilder shares the shared client's connection pool and dispatcher. A
            // timeoutSeconds of 15 sets the connect, read and write timeouts each to 15 seconds.
            client = client.newBuilder()
                    .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .build();
        }
        byte[] body;
        // try-with-resources closes the response after the body is read fully into memory,
        // including when HttpException is thrown.
        try (Response response = client.newCall(buildRequest()).execute()) {
            ResponseBody responseBody = response.body();
            // A missing body is treated as empty bytes.
            body = responseBody == null ? new byte[0] : responseBody.bytes();
            // The request asks for gzip itself (HeaderInterceptor), so OkHttp leaves the body packed.
            if ("gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                    body = readAll(in);
                }
            }
            // Checked after decompression so serverMsg parses plain text; HttpException is
            // excluded from retry.
            if (response.code() != 200) {
                throw new HttpException(response.code(), serverMsg(body));
            }
        }
        // Conversion works on the bytes after the response is closed. The response interceptors
        // see the converted object before the envelope check.
        T result = responseConverter.convert(this, body, type);
        for (IResponseInterceptor interceptor : XHttpManager.getInstance().getResponseInterceptors()) {
            interceptor.onResponseIntercept(this, result);
        }
        // An envelope whose code is not 0 (or missing) ends the stream as the app's ApiException.
        if (result instanceof BaseHttpResponse && !((BaseHttpResponse) result).isSuccess(false)) {
            throw ((BaseHttpResponse) result).toResult();
        }
        return result;
    }

    private Request buildRequest() {
        // Chosen per call, so submitParameters set by an interceptor during this attempt are the
        // ones sent.
        Map<String, Object> params = submitParameters != null ? submitParameters : parameters;
        Request.Builder builder = new Request.Builder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if ("GET".equals(method)) {
            // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse. Each value is
            // passed through String.valueOf, so null is sent as the text null.
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return builder.url(urlBuilder.build()).get().build();
        }
        RequestBody requestBody;
        // Without files the body is the Gson JSON of the map; a Content-Type header changes only
        // the declared media type.
        if (fileParts.isEmpty()) {
            String contentType = headers.get("Content-Type");
            requestBody = RequestBody.create(contentType != null ? MediaType.parse(contentType) : JSON,
                    DalGsonHelper.getOriginalGson().toJson(params));
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                multipart.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
            }
            for (FilePart part : fileParts) {
                multipart.addFormDataPart(part.key, part.fileName, part.body);
            }
            // The multipart body carries its own boundary content type, so a Content-Type header
            // added by the caller is dropped for this request.
            builder.removeHeader("Content-Type");
            requestBody = multipart.build();
        }
        return builder.url(url).method(method, requestBody).build();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops at end of stream, where read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The envelope's msg of an error body, or null when the body is not such an object. */
    private static String serverMsg(byte[] body) {
        try {
            // Any failure, such as a body that is not JSON or a top-level array, makes the message
            // null.
            JsonObject object = new JsonParser().parse(new String(body, "UTF-8")).getAsJsonObject();
            return object.has("msg") && !object.get("msg").isJsonNull() ? object.get("msg").getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Shows the parameters that buildRequest would send.
        return "XRequest{" + method + " " + url
                + ", headers=" + headers
                + ", parameters=" + (submitParameters != null ? submitParameters : parameters) + "}";
    }

    /**
     * One multipart file entry; its body is built when added, from a File or a byte array.
     */
    private static final class FilePart {
        final String key;
        final String fileName;
        final RequestBody body;

        FilePart(String key, String fileName, RequestBody body) {
            this.key = key;
            this.fileName = fileName;
            this.body = body;
        }
    }
}
