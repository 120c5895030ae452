/*
 * Collects optional HttpClient settings through chained setters and passes them to the
 * four-argument HttpClient constructor on build.
 */
package com.melritix.lanet.server.rest;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;

public class HttpClientBuilder {
    /**
     * Unset fields stay 0, null and false; the HttpClient constructor replaces zero timeouts with
     * its own defaults, and a null proxy means direct connections.
     */
    private long connectionTimeOutMillis;
    private long readTimeoutMillis;
    private InternetProxyConfiguration proxyConfiguration;
    private boolean compressRequestBody;

    public HttpClientBuilder setConnectionTimeOutMillis(long connectionTimeOutMillis){
        this.connectionTimeOutMillis = connectionTimeOutMillis;
        return this;
    }

    public HttpClientBuilder setReadTimeoutMillis(long readTimeoutMillis) {
        this.readTimeoutMillis = readTimeoutMillis;
        return this;
    }

    /**
     * A proxy can be set but not cleared, since null is rejected here.
     */
    public HttpClientBuilder setProxyConfiguration(InternetProxyConfiguration proxyConfiguration) {
        ValidationUtils.checkNull(proxyConfiguration);
        this.proxyConfiguration = proxyConfiguration;
        return this;
    }

    public HttpClientBuilder setCompressRequestBody(boolean compressRequestBody) {
        this.compressRequestBody = compressRequestBody;
        return this;
    }


    /**
     * Each call creates a separate client with its own cookie jar.
     */
    public HttpClient build() throws Exception {
        return new HttpClient (proxyConfiguration, connectionTimeOutMillis, readTimeoutMillis, compressRequestBody);
    }
}
