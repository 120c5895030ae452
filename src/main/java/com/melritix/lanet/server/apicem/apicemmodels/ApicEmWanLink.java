/*
 * Jackson-bound description of one WAN link on a device: the cloud and device it joins, the
 * interface, bandwidth in each direction, addressing, provider, NAT address and tunnel id. All
 * twelve fields are strings stored and returned by plain accessors, and JSON keys the class does
 * not know are ignored rather than rejected.
 */
package com.melritix.lanet.server.apicem.apicemmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApicEmWanLink {
    private String id;
    /**
     * wanCloudUuid and deviceUuid refer to other records by identifier. This class holds only
     * those strings, not the referenced objects.
     */
    private String wanCloudUuid;
    private String deviceUuid;
    private String interfaceName;
    /**
     * With default naming, Jackson takes the property name uploadBW from getUploadBW by lowering
     * only the leading capital, so the trailing BW stays upper case in the JSON key.
     */
    private String uploadBW;
    /**
     * Bandwidth is text, so "100" and "100.0" compare unequal as strings; parse the values before
     * comparing them numerically.
     */
    private String downloadBW;
    private String wanAddress;
    /**
     * The mask is stored apart from wanAddress and is not checked against it.
     */
    private String wanAddressSubnetMask;
    private String nextHopAddress;
    private String serviceProvider;
    private String natAddress;
    private String tunnelId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWanCloudUuid() {
        return wanCloudUuid;
    }

    public void setWanCloudUuid(String wanCloudUuid) {
        this.wanCloudUuid = wanCloudUuid;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getUploadBW() {
        return uploadBW;
    }

    public void setUploadBW(String uploadBW) {
        this.uploadBW = uploadBW;
    }

    public String getDownloadBW() {
        return downloadBW;
    }

    public void setDownloadBW(String downloadBW) {
        this.downloadBW = downloadBW;
    }

    public String getWanAddress() {
        return wanAddress;
    }

    public void setWanAddress(String wanAddress) {
        this.wanAddress = wanAddress;
    }

    public String getWanAddressSubnetMask() {
        return wanAddressSubnetMask;
    }

    public void setWanAddressSubnetMask(String wanAddressSubnetMask) {
        this.wanAddressSubnetMask = wanAddressSubnetMask;
    }

    public String getNextHopAddress() {
        return nextHopAddress;
    }

    public void setNextHopAddress(String nextHopAddress) {
        this.nextHopAddress = nextHopAddress;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public String getNatAddress() {
        return natAddress;
    }

    public void setNatAddress(String natAddress) {
        this.natAddress = natAddress;
    }

    public String getTunnelId() {
        return tunnelId;
    }

    public void setTunnelId(String tunnelId) {
        this.tunnelId = tunnelId;
    }
}
