/*
 * Implements RequestBuilder by forwarding each call to one XRequest created from the path.
 * Settings build up in that object until observableType or observableClass asks it for an
 * Observable. Chaining methods return this. setResponseConverter wraps a ResponseParser in the
 * library's ResponseConverter, so parsing code sees this builder rather than the XRequest.
 */
package com.zenvaria.dal.proxy.net.http;

import com.zenvaria.support.request.core.converter.ResponseConverter;
import com.zenvaria.support.request.core.request.XRequest;

import android.support.annotation.NonNull;

import io.reactivex.Observable;

import java.io.File;
import java.lang.reflect.Type;

public class RequestBuilderImpl implements RequestBuilder {
    /**
     * The builder's only state; every configuration call changes this same request.
     */
    XRequest request;

    public RequestBuilderImpl( String path) {
        request = XRequest.create(path);
    }

    @Override
    public RequestBuilder addHeader( String key, Object value) {
        request.addHeader(key, value);
        return this;
    }

    @Override
    public RequestBuilder setTimeoutSeconds( long timeoutSeconds) {
        request.setTimeoutSeconds(timeoutSeconds);
        return this;
    }

    @Override
    public RequestBuilder addFileParameter( String key,  String fileName,  String fileType,  File value) {
        request.addFileParameter(key, fileName, fileType, value);
        return this;
    }

    @Override
    public RequestBuilder setRetryCount( int retryCount) {
        request.setRetryCount(retryCount);
        return this;
    }

    @Override
    public RequestBuilder addConfiguration( String key, Object value) {
        request.addConfiguration(key, value);
        return this;
    }

    @Override
    public <T> Observable<T> observableType( Type type) {
        return request.observable(type);
    }

    @Override
    public RequestBuilder addParameter( String key, @NonNull Object value) {
        request.addParameter(key, value);
        return this;
    }

    @Override
    public RequestBuilder get() {
        request.get();
        return this;
    }

    @Override
    public <T> Observable<T> observableClass( Class<T> classType) {
        return request.observable(classType);
    }

    @Override
    public RequestBuilder post() {
        request.post();
        return this;
    }

    @Override
    public void setMethod( String value) {
        request.setMethod(value);
    }

    @Override
    public RequestBuilder addFileBytesParameter( String key, final String fileName,  String fileType,  byte[] value) {
        // Uses the byte-array overload of XRequest.addFileParameter, so in-memory data can be
        // attached without a File on disk.
        request.addFileParameter(key, fileName, fileType, value);
        return this;
    }

    /**
     * The parser is final so the anonymous converter below can capture it.
     */
    @Override
    public RequestBuilder setResponseConverter(final ResponseParser responseParser) {
        request.setResponseConverter(new ResponseConverter() {
            @Override
            public <T> T convert( XRequest request,  byte[] rawData,  Type tClass) {
                // Hands the parser this builder instead of the XRequest argument, keeping parsers
                // tied to the RequestBuilder interface. The raw bytes and target type pass through
                // unchanged.
                return responseParser.parse(RequestBuilderImpl.this, rawData, tClass);
            }
        });
        return this;
    }
}
