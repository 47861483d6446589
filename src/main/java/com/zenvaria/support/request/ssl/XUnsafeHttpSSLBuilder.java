/*
 * Lazily builds the TLS pieces inherited from XHttpSSLBuilder: a trust manager from the platform's
 * default trust store, an SSLSocketFactoryCompat wrapping it, and the default HTTPS hostname
 * verifier. ensureSSLBuilder must run before those fields are read.
 */
package com.zenvaria.support.request.ssl;

import com.zenvaria.support.request.SSLSocketFactoryCompat;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class XUnsafeHttpSSLBuilder extends XHttpSSLBuilder {
    @Override
    protected void ensureSSLBuilder() throws Exception {
        if (hostnameVerifier != null) return;
        synchronized (this) {
            // Re-checked under the lock so racing threads build one set; hostnameVerifier is
            // assigned last because the unlocked check above treats it as the done flag.
            if (hostnameVerifier == null) {
                x509TrustManager = platformTrustManager();
                sslSocketFactory = new SSLSocketFactoryCompat(x509TrustManager);
                hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            }
        }
    }

    private static X509TrustManager platformTrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust anchors.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("no X509TrustManager available");
    }
}
