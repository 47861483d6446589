package com.zenvaria.dal.proxy.net.http;

/**
 * Starts a request description for a URL; the interactors get it from the DI graph.
 */
public class ProxyFactory {

    public RequestBuilder newRequest(String url) {
        return new RequestBuilderImpl(url);
    }
}
