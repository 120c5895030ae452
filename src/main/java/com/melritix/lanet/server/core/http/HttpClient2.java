/*
 * An Apache DefaultHttpClient whose constructor optionally sends requests through a configured
 * proxy. With a non-null, enabled configuration it sets the default proxy route and, when
 * credentials are present, registers them for the proxy host and port; a null or disabled
 * configuration leaves the client connecting directly.
 */
package com.melritix.lanet.server.core.http;

import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpClient2 extends DefaultHttpClient {
    private static final Logger LOGGER = LogManager.getLogger();

    public HttpClient2(InternetProxyConfiguration proxyConfig) {
        if (proxyConfig != null && proxyConfig.isEnabled()) {
            try {
                // The proxy's secure flag only chooses the scheme of the proxy HttpHost, https or
                // http, for the hop to the proxy itself.
                String scheme = proxyConfig.isSecure() ? "https" : "http";
                getParams().setParameter("http.route.default-proxy", new HttpHost(proxyConfig.getHost(),
                        proxyConfig.getPort(), scheme));

                InternetProxyConfiguration.ProxyCredentials proxyCredentials = proxyConfig.getCredentials();
                if (proxyCredentials != null) {

                    // The AuthScope is limited to the proxy's host and port, so these credentials
                    // are matched only for that endpoint.
                    getCredentialsProvider().setCredentials(
                            new AuthScope(proxyConfig.getHost(), proxyConfig.getPort()),
                            new UsernamePasswordCredentials(proxyCredentials.getUsername(), proxyCredentials.getPassword())
                    );
                }
            } catch (Exception e) {
                // Failures are logged, not thrown, so construction always succeeds; a proxy route
                // set before the failure is not undone.
                LOGGER.error("There was a problem configuring the HTTP proxy server settings " +
                        "so no proxy settings are being used.", e);
            }
        }
    }
}
