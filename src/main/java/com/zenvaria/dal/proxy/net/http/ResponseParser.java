/*
 * Turns raw response bytes into an object of the requested type.
 */
package com.zenvaria.dal.proxy.net.http;

import java.lang.reflect.Type;

public interface ResponseParser {
    <T> T parse( RequestBuilder request,byte[] rawData, Type tClass);
}
