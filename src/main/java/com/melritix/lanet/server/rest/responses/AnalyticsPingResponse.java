package com.melritix.lanet.server.rest.responses;

/**
 * Whether the LiveNA (analytics) server answered a ping.
 */
public class AnalyticsPingResponse extends MetadataWrappedResponse {

    private boolean connected;

    public AnalyticsPingResponse() {
    }

    public AnalyticsPingResponse(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
