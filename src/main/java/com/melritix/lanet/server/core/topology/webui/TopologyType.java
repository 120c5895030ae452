/*
 * Enumerates the topology views the web UI can show, each with a numeric id and a display label;
 * from(int) maps an id back to its constant by scanning all values.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.util.ValidationUtils;

/**
 * Enum of all types of topology views
 *
 */
public enum TopologyType {

    /**
     * Topology view types
     */
    SITE(0, "Site Topology"),
    SDWAN_PERFORMANCE(1, "SD-WAN Performance Topology"),
    SITE_TO_SITE_APPLICATION(2, "Site to Site Outbound Application Topology"),
    SITE_TO_SITE_DSCP(3, "Site to Site Outbound DSCP Topology"),
    SITE_TO_SITE_VPN(4, "Site to Site Outbound VPN Topology"),
    SITE_TO_SITE_SERVICE_PROVIDER(5, "Site to Site Outbound Service Provider Topology"),
    DEVICES_AND_SERVICE_PROVIDERS(6, "Devices and Service Providers Topology"),
    SITE_SERVICE_PROVIDER_APPLICATION(7, "Site and Service Provider WAN Application Topology"),
    DEVICE_INTERFACE_APPLICATION(8, "Device and Interface Application Topology"),
    SITE_SERVICE_PROVIDER_DSCP(9, "Site and Service Provider WAN DSCP Topology"),
    DEVICE_INTERFACE_DSCP(10, "Device and Interface DSCP Topology"),
    SDWAN_CLOUD_ONRAMP(11, "SDWAN Cloud onRamp Performance Topology")
    ;

    private int id;
    private String displayName;

    /**
     * displayName is passed to ValidationUtils.checkEmptyString before being stored; id is stored
     * as given, and nothing checks that ids are unique across constants.
     */
    TopologyType(int id, String displayName) {
        ValidationUtils.checkEmptyString(displayName);
        this.id = id;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Compares against the id field, not the ordinal, so reordering constants keeps lookups
     * stable; for example from(11) gives SDWAN_CLOUD_ONRAMP, while an id with no constant, such as
     * 12 or -1, gives null, which callers must handle.
     */
    public static TopologyType from(int id) {
        for (TopologyType type : values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        return null;
    }
}
