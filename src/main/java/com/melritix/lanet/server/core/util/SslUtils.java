package com.melritix.lanet.server.core.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TLS helpers.
 */
public final class SslUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final int TIMEOUT_MILLIS = 15 * 1000;

    private SslUtils() {
    }

    /**
     * Connects to the server and returns the certificate chain it presents, so a user can look at
     * it and decide whether to trust it. The chain is only read here, never trusted.
     *
     * @return the chain, server certificate first, or null if none could be obtained
     */
    public static X509Certificate[] retrieveServerCertChain(String hostname, int port) {
        // Accepts any chain for the handshake only, so that an untrusted chain can be shown.
        TrustManager chainReader = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                throw new UnsupportedOperationException("only server certificates are read");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                LOGGER.debug("read {} certificates from the server", chain.length);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{chainReader}, null);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
                socket.connect(new java.net.InetSocketAddress(hostname, port), TIMEOUT_MILLIS);
                socket.setSoTimeout(TIMEOUT_MILLIS);
                socket.startHandshake();
                List<X509Certificate> chain = new ArrayList<>();
                for (Certificate certificate : socket.getSession().getPeerCertificates()) {
                    if (certificate instanceof X509Certificate) {
                        chain.add((X509Certificate) certificate);
                    }
                }
                return chain.toArray(new X509Certificate[0]);
            }
        } catch (IOException | GeneralSecurityException e) {
            LOGGER.warn(String.format("unable to retrieve the certificate chain of %s:%d", hostname, port), e);
            return null;
        }
    }
}
