/*
 * Describes a chainable HTTP request builder. Header, parameter, file, timeout, retry,
 * configuration, method and parser calls set up the request. observableType or observableClass
 * then returns an RxJava Observable typed by the caller.
 */
package com.zenvaria.dal.proxy.net.http;

import android.support.annotation.NonNull;

import io.reactivex.Observable;

import java.io.File;
import java.lang.reflect.Type;

public interface RequestBuilder {

    RequestBuilder addHeader(String key, Object value);

    RequestBuilder setTimeoutSeconds(long timeoutSeconds);

    RequestBuilder addFileParameter(String key, String fileName, String fileType, File value);

    RequestBuilder setRetryCount(int retryCount);

    RequestBuilder addConfiguration(String key, Object value);

    <T> Observable<T> observableType( Type type);

    RequestBuilder addParameter( String key, @NonNull Object value);

    RequestBuilder get();

    <T> Observable<T> observableClass( Class<T> classType);

    RequestBuilder post();

    /**
     * Returns void, unlike get and post, so it cannot be used mid-chain.
     */
    void setMethod( String value);


    RequestBuilder addFileBytesParameter( String key,  String fileName,  String fileType,  byte[] value);

    /**
     * Supplies the parser that turns raw response bytes into the requested type.
     */
    RequestBuilder setResponseConverter(ResponseParser responseParser);


}
