/*
 * Adjusts OkHttp builders and the HttpsURLConnection default so that older Android versions enable
 * TLS 1.2, 1.1 and 1.0 and also trust CA certificates bundled as a raw resource. getTrustManager
 * builds a trust manager once that tries the system roots first and falls back to the bundled
 * roots. getSocketFactory wraps a TLS context over it in Tls12SocketFactory, which patches the
 * enabled protocols of each socket it creates. Both objects are cached in static fields after they
 * are first built. Failures leave OkHttp's default SSL setup in place.
 */
package com.zenvaria.support.request;

import android.content.Context;
import android.os.Build;

import com.zenvaria.support.request.net.NetHooks;

import app.config.AppConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

import com.newsunshine.turbo.R;

public final class LegacyTlsCompat {

    private static final String TAG = "LegacyTlsCompat";
    /**
     * Caches shared by every client and by install. Reads happen inside synchronized methods, and
     * volatile publishes the values.
     */
    private static volatile SSLSocketFactory sSocketFactory;
    private static volatile javax.net.ssl.X509TrustManager sTrustManager;

    private LegacyTlsCompat() {
    }

    /**
     * NetHooks.install runs on every builder, even when no TLS change follows. Below API 21 the
     * factory uses system plus bundled roots when AppConfig.application is set, otherwise platform trust
     * with only the protocol patch.
     */
    public static OkHttpClient.Builder apply(OkHttpClient.Builder builder) {
        NetHooks.install(builder);
        if (!isNeeded()) return builder;
        try {
            SSLSocketFactory factory = null;
            if (AppConfig.application != null) {
                factory = getSocketFactory(AppConfig.application);
            } else {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null managers select the platform's default key and trust managers, so only the
                // protocol patch differs from the default.
                sslContext.init(null, null, null);
                factory = new Tls12SocketFactory(sslContext.getSocketFactory());
            }
            if (factory != null) builder.sslSocketFactory(factory);
        } catch (Throwable t) {
            // 失败时继续使用 OkHttp 默认 SSL 配置。
        }
        return builder;
    }

    public static OkHttpClient.Builder applyWithNewRoots(OkHttpClient.Builder builder) {
        NetHooks.install(builder);
        if (isNeeded()) return apply(builder);
        // Examples: API 19 is handled entirely by apply, API 22 gets the bundled-root factory, and
        // API 26 returns the builder unchanged.
        if (Build.VERSION.SDK_INT >= 24) {
            return builder;
        }
        try {
            SSLSocketFactory factory = AppConfig.application == null
                    ? null : getSocketFactory(AppConfig.application);
            if (factory != null) builder.sslSocketFactory(factory);
        } catch (Throwable t) {
            // 失败时继续使用 OkHttp 默认 SSL 配置。
        }
        return builder;
    }

    /**
     * 直接给一个经 apply() 配置的 OkHttpClient。
     */
    public static OkHttpClient newClient() {
        return apply(new OkHttpClient.Builder()).build();
    }

    /**
     * Synchronized so the factory is built once. On failure it returns null and leaves the cache
     * empty, so the next call tries again.
     */
    public static synchronized SSLSocketFactory getSocketFactory(Context context) {
        if (null == sSocketFactory) {
            try {
                javax.net.ssl.X509TrustManager tm = getTrustManager(context);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new javax.net.ssl.TrustManager[]{tm}, null);
                sSocketFactory = new Tls12SocketFactory(sslContext.getSocketFactory());
            } catch (Exception e) {
                return null;
            }
        }

        return sSocketFactory;
    }

    /**
     * Throws if the system trust manager cannot be built; a failure with the bundled roots is
     * tolerated. After the first success the cached result is returned and the context argument is
     * ignored.
     */
    public static synchronized javax.net.ssl.X509TrustManager getTrustManager(Context context) throws Exception {
        if (null == sTrustManager) {
            javax.net.ssl.X509TrustManager systemTm = trustManagerFor(null);
            // 额外 CA 只是追加信任根，系统根校验失败时才使用。
            javax.net.ssl.X509TrustManager extra = null;
            try {
                extra = trustManagerFor(loadExtraRoots(context));
            } catch (Exception ignored) {
                // 额外证书解析失败时只使用系统根。
            }
            sTrustManager = null != extra
                    ? new com.zenvaria.support.request.LegacyTlsCompat.CompositeTrustManager(systemTm, extra) : systemTm;
        }
        return sTrustManager;
    }

    private static final class CompositeTrustManager implements javax.net.ssl.X509TrustManager {
        private final javax.net.ssl.X509TrustManager primary;
        private final javax.net.ssl.X509TrustManager secondary;

        CompositeTrustManager(javax.net.ssl.X509TrustManager primary, javax.net.ssl.X509TrustManager secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
                throws java.security.cert.CertificateException {
            // Client certificates are checked against the primary manager only.
            primary.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
                throws java.security.cert.CertificateException {
            // The secondary is consulted only after the primary rejects the chain. If both reject,
            // the secondary's exception propagates.
            try {
                primary.checkServerTrusted(chain, authType);
            } catch (java.security.cert.CertificateException e) {
                secondary.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            java.util.List<java.security.cert.X509Certificate> issuers = new java.util.ArrayList<>();
            // Issuers from both managers are reported together.
            issuers.addAll(java.util.Arrays.asList(primary.getAcceptedIssuers()));
            issuers.addAll(java.util.Arrays.asList(secondary.getAcceptedIssuers()));
            return issuers.toArray(new java.security.cert.X509Certificate[issuers.size()]);
        }
    }

    private static javax.net.ssl.X509TrustManager trustManagerFor(KeyStore keyStore) throws Exception {
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(
                javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory use the platform's default trust store, which is how
        // the system manager is obtained.
        tmf.init(keyStore);
        for (javax.net.ssl.TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof javax.net.ssl.X509TrustManager) {
                return (javax.net.ssl.X509TrustManager) trustManager;
            }
        }
        // Reached only if the factory offers no X.509 manager.
        throw new IllegalStateException("No X509TrustManager");
    }

    /**
     * Every certificate in the raw resource is stored in a freshly initialised empty keystore
     * under an alias extra_ca_0, extra_ca_1 and so on, in the order they are parsed.
     */
    private static KeyStore loadExtraRoots(Context context) throws Exception {
        java.io.InputStream caInput = context.getApplicationContext()
                .getResources().openRawResource(R.raw.ca_cert);
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            java.util.Collection<? extends java.security.cert.Certificate> certificates =
                    factory.generateCertificates(caInput);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            int index = 0;
            for (java.security.cert.Certificate certificate : certificates) {
                keyStore.setCertificateEntry("extra_ca_" + index, certificate);
                index++;
            }
            return keyStore;
        } finally {
            try {
                caInput.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sets the process-wide default for HttpsURLConnection, but only below API 21 and only when a
     * factory could be built. Any failure is silently ignored.
     */
    public static void install(Context context) {
        if (!isNeeded() || null == context) return;
        try {
            SSLSocketFactory factory = getSocketFactory(context);
            if (null != factory) {
                HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            }
        } catch (Throwable t) {
        }
    }

    public static boolean isNeeded() {
        return Build.VERSION.SDK_INT < 21;
    }

    public static final class Tls12SocketFactory extends SSLSocketFactory {

        private final SSLSocketFactory delegate;

        public Tls12SocketFactory(SSLSocketFactory base) {
            this.delegate = base;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return patch(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return patch(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return patch(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Non-SSL sockets are returned untouched. Example: with supported protocols SSLv3, TLSv1,
         * TLSv1.1 and TLSv1.2, the enabled list becomes TLSv1.2, TLSv1.1 and TLSv1, so SSLv3 is
         * dropped.
         */
        private static Socket patch(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket ssl = (SSLSocket) socket;
                List<String> protocols = new ArrayList<String>();
                List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
                for (String protocol : new String[]{"TLSv1.2", "TLSv1.1", "TLSv1"}) {
                    if (supported.contains(protocol)) protocols.add(protocol);
                }
                // If none of the three protocols is supported, the socket keeps its own defaults.
                if (!protocols.isEmpty()) {
                    try {
                        ssl.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            return socket;
        }
    }
}
