/*
 * Holds one HTTP response's status code, headers and body, fixed at construction. The header map
 * is wrapped as an unmodifiable view, or replaced by an empty map when null, so getHeaders never
 * returns null.
 */
package com.melritix.lanet.server.telemetry.aws;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The answer to an HTTP request: status code, headers and body text.
 */
public class HttpUtilsResponse {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final String body;

    public HttpUtilsResponse(int statusCode, Map<String, List<String>> headers, String body) {
        this.statusCode = statusCode;
        // Wrapping is a view, not a copy, so later changes to the caller's map still show through.
        this.headers = headers != null ? Collections.unmodifiableMap(headers) : Collections.emptyMap();
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        // Headers are left out.
        return "HttpUtilsResponse{statusCode=" + statusCode + ", body='" + body + "'}";
    }
}
