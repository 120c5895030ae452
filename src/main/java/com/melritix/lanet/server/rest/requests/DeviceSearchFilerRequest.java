package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Narrows a device search: to the given device serials (all devices the user may view when none
 * are given), then by a flex search string when one is given.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceSearchFilerRequest {

    private List<String> deviceSerials;
    private String flexSearch;

    public DeviceSearchFilerRequest() {
    }

    public DeviceSearchFilerRequest(List<String> deviceSerials, String flexSearch) {
        this.deviceSerials = deviceSerials;
        this.flexSearch = flexSearch;
    }

    public List<String> getDeviceSerials() {
        return deviceSerials;
    }

    public void setDeviceSerials(List<String> deviceSerials) {
        this.deviceSerials = deviceSerials;
    }

    public String getFlexSearch() {
        return flexSearch;
    }

    public void setFlexSearch(String flexSearch) {
        this.flexSearch = flexSearch;
    }
}
