/*
 * Reads a per-device summary with a device name and poll interval from hyphenated JSON keys,
 * keeping both as strings.
 */
package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiDeviceBfdSummaryModel {

    private String deviceSystemId;

    private String pollInterval;

    /**
     * deviceSystemId is filled from the vdevice-name key, not from a system IP key.
     */
    @JsonProperty("vdevice-name")
    public String getDeviceSystemId() {
        return deviceSystemId;
    }

    public void setDeviceSystemId(String deviceSystemId) {
        this.deviceSystemId = deviceSystemId;
    }

    /**
     * The interval is a String, so any unit handling or numeric parsing is left to callers.
     */
    @JsonProperty("poll-interval")
    public String getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(String pollInterval) {
        this.pollInterval = pollInterval;
    }

    @Override
    public String toString() {
        return "deviceSystemId: " + deviceSystemId + ", pollInterval: " + pollInterval;
    }
}
