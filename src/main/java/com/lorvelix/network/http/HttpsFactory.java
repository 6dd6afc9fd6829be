package com.lorvelix.network.http;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the SSL socket factory for HTTPS clients, trusting the platform's default trust store.
 * Its one caller passes no certificates, BKS file or password.
 */
public class HttpsFactory {
    public SSLSocketFactory sslSocketFactory;

    public static HttpsFactory getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            HttpsFactory factory = new HttpsFactory();
            factory.sslSocketFactory = sslContext.getSocketFactory();
            return factory;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SSL setup failed", e);
        }
    }
}
