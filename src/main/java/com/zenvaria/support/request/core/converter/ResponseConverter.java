package com.zenvaria.support.request.core.converter;

import com.zenvaria.support.request.core.request.XRequest;

import java.lang.reflect.Type;

/**
 * Turns the body of a response into the type the caller asked for.
 */
public interface ResponseConverter {
    <T> T convert(XRequest request, byte[] body, Type type) throws Exception;
}
