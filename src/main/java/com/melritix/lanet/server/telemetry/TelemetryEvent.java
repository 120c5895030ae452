/*
 * Describes one telemetry event: a caller-chosen type and payload, plus a fixed source and format
 * version. It also holds a timestamp and a random UUID set when the object is built. The license
 * id and product version start as null and are filled only through their setters.
 */
package com.melritix.lanet.server.telemetry;

import java.util.UUID;

public class TelemetryEvent<T> {
    private final String source = "NX-Server";
    private final String version = "3";
    /**
     * Both the timestamp and the UUID are set at construction, so the timestamp marks when the
     * event was created, not when it was sent.
     */
    private final String timestamp = TelemetryUtils.generateTimestamp();
    private final String uuid = UUID.randomUUID().toString();
    private String nxVersion;

    private String licenseId;

    private String type;
    private T data;

    public TelemetryEvent(String type, T data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getSource() {
        return source;
    }

    public String getVersion() {
        return version;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getNxVersion() {
        return nxVersion;
    }

    public void setNxVersion(String nxVersion) {
        this.nxVersion = nxVersion;
    }

    public String getUuid() {
        return uuid;
    }
}
