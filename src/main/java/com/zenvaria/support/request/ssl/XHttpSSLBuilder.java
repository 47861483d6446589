package com.zenvaria.support.request.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings for an OkHttp client, filled in once by ensureSSLBuilder.
 */
public abstract class XHttpSSLBuilder {
    protected volatile X509TrustManager x509TrustManager;
    protected volatile SSLSocketFactory sslSocketFactory;
    protected volatile HostnameVerifier hostnameVerifier;

    protected abstract void ensureSSLBuilder() throws Exception;
}
