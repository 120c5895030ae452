/*
 * Owns one pooled HTTPS connection manager and hands out HTTP clients that all share it. The
 * constructor builds the SSL context from the chosen trust strategy and hostname verifier,
 * registers the socket factory for https only, and sizes the pool. Clients from getHttpClient mark
 * the pool as shared, so closing a client leaves the pool open. close shuts the pool down once,
 * for all clients.
 */
package com.melritix.lanet.analyticsnode.flowcollector;

import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

public class HttpClientManager
{
    /**
     * Pooled connections live at most this long (one second) and are then discarded rather than
     * reused.
     */
    private static final long CONNECTION_POOL_TTL_MILLIS = 1000;
    private static final int MAX_CONNECTIONS = 20;
    /**
     * With 2 per route and 20 in total, up to ten distinct hosts can each hold two connections at
     * once (20 / 2 = 10).
     */
    private static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 2;

    //--- Trust strategies

    private static final TrustStrategy TRUST_ALL_CERTIFICATES_STRATEGY = (X509Certificate[] chain, String authType) -> true;
    private static final TrustStrategy TRUST_SELF_SIGNED_CERTS_STRATEGY = new TrustSelfSignedStrategy();

    //--- Hostname verifiers

    private static final HostnameVerifier ACCEPT_ALL_HOSTNAMES_VERIFIER = new HostnameVerifier()
    {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            return true;
        }
    };

    //--- SSL configurations

    // Choose the desired SSL configuration here:
    // A null trust strategy keeps the platform's default certificate trust.
    private static final TrustStrategy TRUST_STRATEGY = null;
    /**
     * The library's default verifier checks the requested host against the server certificate.
     */
    private static final HostnameVerifier HOSTNAME_VERIFIER = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

    private final PoolingHttpClientConnectionManager connectionManager;
    private final SSLConnectionSocketFactory sslSocketFactory;
    /**
     * This flag ensures the pool is shut down only once, even with repeated or concurrent calls to
     * close.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    public HttpClientManager()
    {
        SSLContext sslContext;
        try
        {
            // Any failure here is wrapped as unchecked, so construction fails instead of producing
            // a manager without an SSL context.
            sslContext = SSLContexts.custom().loadTrustMaterial(null, TRUST_STRATEGY).build();
        }
        catch (Exception e)
        {
            throw new RuntimeException("failed to initialize ssl context", e);
        }

        sslSocketFactory = new SSLConnectionSocketFactory(sslContext, HOSTNAME_VERIFIER);

        // Only the https scheme is registered, so the pool has no socket factory for plain http
        // URIs.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("https", sslSocketFactory)
                .build();

        // The three nulls leave the connection factory, scheme port resolver and DNS resolver at
        // library defaults, and the TTL is given in milliseconds.
        connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry, null, null, null, CONNECTION_POOL_TTL_MILLIS, TimeUnit.MILLISECONDS);
        connectionManager.setMaxTotal(MAX_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(DEFAULT_MAX_CONNECTIONS_PER_ROUTE);
    }

    public CloseableHttpClient getHttpClient()
    {
        // Each call builds a new client over the shared pool. Callers may close it without
        // affecting other clients.
        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setConnectionManagerShared(true)
                .setSSLSocketFactory(sslSocketFactory)
                .build();
    }

    public void close()
    {
        // compareAndSet lets only the first caller shut the pool down, and later calls return
        // without touching it.
        if (closed.compareAndSet(false, true))
        {
            connectionManager.shutdown();
        }
    }
}
