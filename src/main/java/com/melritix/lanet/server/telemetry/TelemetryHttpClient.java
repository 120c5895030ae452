/*
 * Sends one JSON payload per call as an HTTP POST to an endpoint URL read once from the HTTP
 * configuration at construction. Each request gets headers generated from that configuration for
 * the payload and URL, with the common headers added on top. Each request also uses the proxy
 * settings current at call time.
 */
package com.melritix.lanet.server.telemetry;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.telemetry.aws.HttpUtils;
import com.melritix.lanet.server.telemetry.aws.HttpUtilsResponse;
import com.melritix.lanet.server.telemetry.configuration.TelemetryHttpConfiguration;

import java.net.URL;
import java.util.Map;

/**
 * Responsible for telemetry data send out.
 */
public class TelemetryHttpClient {

    private TelemetryHttpConfiguration httpConfiguration;
    private final InternetProxyManager proxyConfigManager;
    private URL endpointUrl;
    private Map<String, String> commonHeaders;

    public TelemetryHttpClient(TelemetryHttpConfiguration httpConfiguration, InternetProxyManager proxyConfigManager,
            Map<String, String> commonHeaders) {
        ValidationUtils.checkNull(httpConfiguration);
        ValidationUtils.checkNull(proxyConfigManager);
        ValidationUtils.checkNull(commonHeaders);
        this.commonHeaders = commonHeaders;
        this.httpConfiguration = httpConfiguration;
        this.proxyConfigManager = proxyConfigManager;
        this.endpointUrl = this.httpConfiguration.getUrl();
        // The URL is read only here, so later changes in the configuration do not reach this
        // client.
        ValidationUtils.checkNull(endpointUrl);
    }

    public HttpUtilsResponse executeRequest(String jsonPayload) {
        Map<String, String> headers = httpConfiguration.generateHeaders(jsonPayload, endpointUrl);
        // Common headers are applied last, so they replace any generated header with the same
        // name.
        headers.putAll(commonHeaders);
        // The proxy configuration is fetched on each request, so proxy changes take effect without
        // rebuilding the client.
        InternetProxyConfiguration proxyConfig = proxyConfigManager.getConfiguration();
        return HttpUtils.invokeHttpRequest(endpointUrl, "POST", headers, jsonPayload, proxyConfig);
    }
}
