/*
 * Builds a socket factory for mutual TLS. The client key and certificate come from a PKCS12 raw
 * resource, server trust comes from LegacyTlsCompat's shared trust manager, and sockets get the
 * same protocol patch.
 */
package com.zenvaria.support.request;

import android.content.Context;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.newsunshine.turbo.R;

public class MineSSLFactory {

	private static final String KEY_STORE_TYPE_P12 = "PKCS12";
	/**
	 * Used both to load the keystore and to unlock its key entries in the key manager factory.
	 */
	private static final String KEY_STORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

	/**
	 * Builds a new context on every call, with no caching. Any failure is printed and turned into
	 * a null return.
	 */
	public static SSLSocketFactory getSocketFactory(Context context) {
		java.io.InputStream in = context.getResources().openRawResource(R.raw.client_cert_p12);
		
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			KeyStore clientKeyStore = KeyStore.getInstance(KEY_STORE_TYPE_P12);
			clientKeyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
			
			X509TrustManager serverTrust = LegacyTlsCompat.getTrustManager(context);
			TrustManager[] tm = { serverTrust };

			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(clientKeyStore, KEY_STORE_PASSWORD.toCharArray());

			sslContext.init(kmf.getKeyManagers(), tm, new SecureRandom());

			return new LegacyTlsCompat.Tls12SocketFactory(sslContext.getSocketFactory());
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			// The resource stream is closed on both the success path and the failure path.
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
}
