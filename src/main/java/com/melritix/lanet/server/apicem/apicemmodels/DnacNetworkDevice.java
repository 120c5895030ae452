package com.melritix.lanet.server.apicem.apicemmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One network device of DNA Center (/dna/intent/api/v1/network-device). Unknown JSON fields are
 * ignored and every field is kept as the text sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DnacNetworkDevice {
    private String id;
    private String hostname;
    private String managementIpAddress;
    /**
     * May be null; callers then derive a serial from the management address.
     */
    private String serialNumber;
    private String snmpLocation;
    private String softwareVersion;
    private String series;
    private String family;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getManagementIpAddress() {
        return managementIpAddress;
    }

    public void setManagementIpAddress(String managementIpAddress) {
        this.managementIpAddress = managementIpAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSnmpLocation() {
        return snmpLocation;
    }

    public void setSnmpLocation(String snmpLocation) {
        this.snmpLocation = snmpLocation;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    @Override
    public String toString() {
        return "DnacNetworkDevice{" +
                "id='" + id + '\'' +
                ", hostname='" + hostname + '\'' +
                ", managementIpAddress='" + managementIpAddress + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", softwareVersion='" + softwareVersion + '\'' +
                ", series='" + series + '\'' +
                ", family='" + family + '\'' +
                '}';
    }
}
