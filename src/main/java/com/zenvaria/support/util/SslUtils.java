/*
 * Builds TLS client socket factories and contexts from a BKS keystore bundled with the app,
 * pairing its client key material with the platform's default trust store. createSocketFactory
 * loads the keystore from assets and builds a new factory on every call. getSslContext loads one
 * from a raw resource and caches the resulting SSLContext in a static field, so later calls reuse
 * it. Both catch every exception, print it and return null instead of throwing, so callers must
 * handle a null result. The nested verifier hands each hostname check to the default
 * HttpsURLConnection verifier.
 */
package com.zenvaria.support.util;

import android.content.Context;

import com.newsunshine.turbo.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtils {

    private static final String PKCS12_TYPE = "PKCS12";
    public static final String TEST_PASSWORD = "test";
    public static final String CLIENT_P12_FILE = "123.p12";
    private static final String CLIENT_BKS_FILE = "client.bks";
    private static final String KEY_PASSWORD = "test";
    // Keystore class type that we are using
    // If you generate the .bks file with differently, change it here
    private static final String BKS_TYPE = "BKS";
    private static final String TLS_PROTOCOL = "TLS";
    private static final String X509_ALGORITHM = "X509";
    public static boolean sslReady = false;

    /**
     * Returns a new factory on each call, or null if any step throws; nothing is cached, so every
     * call reopens and parses the asset keystore.
     */
    public static SSLSocketFactory createSocketFactory(Context context) {

        SSLSocketFactory ssf = null;

        try {
            // Load the key store from the assets
            KeyStore ksTrust = KeyStore.getInstance(BKS_TYPE);
            // The name is resolved against the app's assets folder; a missing file throws here and
            // ends in the null return.
            InputStream isTrust = context.getAssets().open(CLIENT_BKS_FILE);
            ksTrust.load(isTrust, KEY_PASSWORD.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the trust managers use the platform's
            // default trusted certificates, so the loaded keystore supplies only client key
            // material and not server trust.
            tmf.init((KeyStore) null);
            isTrust.close();

            // Initialize the socket factory
            SSLContext sc = SSLContext.getInstance(TLS_PROTOCOL);

            // Create a key manager factory that uses X509 as the standard and gets
            // instances of KeyManager
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(X509_ALGORITHM);
            // The password must unlock the private keys in the keystore, or init throws and the
            // method returns null.
            kmf.init(ksTrust, KEY_PASSWORD.toCharArray());

            // Use that KeyManager[] (obtained through getKeyManagers()) to initialize
            // the SSLContext
            sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            // Catching Throwable also covers errors such as a missing BKS provider; the failure is
            // only printed.
            ssf = sc.getSocketFactory();

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ssf;
    }

    /**
     * Accepts exactly the hosts the default HttpsURLConnection verifier accepts, because each call
     * returns that verifier's answer.
     */
    public static class TrustAllHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Shared by every caller of getSslContext; stays null until a build succeeds, so a failed
     * build is tried again on the next call.
     */
    private static SSLContext sslContext;

    /**
     * Returns the cached context if there is one; otherwise builds it from the raw keystore
     * resource, stores it and returns it, or returns null when building throws.
     */
    public static SSLContext getSslContext(Context mContext) {

        if (sslContext == null)
        {
            try {
                KeyStore keyStore = KeyStore.getInstance("BKS");
                InputStream in = mContext.getResources().openRawResource(R.raw.client_keystore);
                try {
                    // A failure here is printed and execution goes on; the keystore is then
                    // unloaded, so the later KeyManagerFactory.init throws and the method returns
                    // null.
                    keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
    
                SSLContext context = SSLContext.getInstance("TLS");
                // Trust managers backed by the platform's default trust store
                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                TrustManager[] tm = tmf.getTrustManagers();
                KeyManagerFactory kmf = KeyManagerFactory
                        .getInstance(X509_ALGORITHM);
                kmf.init(keyStore, "test".toCharArray());
                // A fresh SecureRandom is passed here, whereas createSocketFactory passes null and
                // lets the provider pick its default source.
                context.init(kmf.getKeyManagers(), tm, new SecureRandom());
                // Assigned only after init succeeds, so the cache never holds a context whose
                // setup failed.
                sslContext = context;

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return sslContext;
    }

}
