package com.melritix.lanet.server.telemetry.pojos;

/**
 * The data of a "requestToNx" telemetry event: one REST request to the server, by method and path.
 */
public class TelemetryRestRequestData {
    private String userName;
    private String reqMethod;
    private String uri;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getReqMethod() {
        return reqMethod;
    }

    public void setReqMethod(String reqMethod) {
        this.reqMethod = reqMethod;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
