package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The host and port of an SSL server whose certificates to fetch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SslCertificateRequest {

    private String host;
    private Integer port;

    public SslCertificateRequest() {
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
