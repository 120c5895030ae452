/*
 * An immutable, serializable pair of strings: the vendor properties and the name of the vendor
 * file.
 */
package com.melritix.lanet.server.core.discoverymanager;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class DeviceDiscoveryVendorSettingsObject implements Serializable {
    private final String vendorProperties;
    private final String vendorFileName;

    /**
     * Neither argument is checked, so either getter may return null.
     */
    public DeviceDiscoveryVendorSettingsObject(final String vendorProperties, final String vendorFileName) {
        this.vendorProperties = vendorProperties;
        this.vendorFileName = vendorFileName;
    }

    public String getVendorProperties() {
        return vendorProperties;
    }

    public String getVendorFileName() {
        return vendorFileName;
    }
}
