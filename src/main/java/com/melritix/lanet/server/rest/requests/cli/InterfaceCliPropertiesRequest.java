/*
 * Per-interface CLI settings: the interface name plus three flags for NBAR, NetFlow and selection.
 */
package com.melritix.lanet.server.rest.requests.cli;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class InterfaceCliPropertiesRequest {

    private final String name;
    private final boolean nbarEnabled;
    private final boolean netflowEnabled;
    private final boolean isSelected;

    /**
     * The JSON keys are "isNbarEnabled" and "isNetflowEnabled", while the Java fields drop the
     * "is". Missing flags bind as false.
     */
    @JsonCreator
    public InterfaceCliPropertiesRequest(
            @JsonProperty("name") final String name,
            @JsonProperty("isNbarEnabled") final boolean nbarEnabled,
            @JsonProperty("isNetflowEnabled") final boolean netflowEnabled,
            @JsonProperty("isSelected") final boolean isSelected) {
        this.name = name;
        this.nbarEnabled = nbarEnabled;
        this.netflowEnabled = netflowEnabled;
        this.isSelected = isSelected;
    }

    public String getName() {
        return name;
    }

    public boolean isNbarEnabled() {
        return nbarEnabled;
    }

    public boolean isNetflowEnabled() {
        return netflowEnabled;
    }

    public boolean isSelected() {
        return isSelected;
    }
}
