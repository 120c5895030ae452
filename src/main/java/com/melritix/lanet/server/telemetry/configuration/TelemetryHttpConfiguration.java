package com.melritix.lanet.server.telemetry.configuration;

import java.net.URL;
import java.util.Map;

/**
 * Where telemetry is sent and the headers each request carries.
 */
public interface TelemetryHttpConfiguration {

    /**
     * @return the endpoint telemetry is posted to
     */
    URL getUrl();

    /**
     * @return a new, modifiable map of the headers for posting payload to url
     */
    Map<String, String> generateHeaders(String payload, URL url);
}
