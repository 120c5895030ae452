/*
 * Jackson-bound description of one interface on a network device: its addressing, VLANs, port mode
 * and status, speed and duplex, identifiers, and the physical interface it maps to. Every field is
 * a String stored and returned unchanged. Property names come from the accessor names because no
 * field is renamed, and unknown JSON keys are ignored.
 */
package com.melritix.lanet.server.apicem.apicemmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DnacNetworkDeviceInterface {
    private String description;
    private String voiceVlan;
    private String ipv4Mask;
    private String ipv4Address;
    private String portMode;
    /**
     * adminStatus and status are kept apart and can disagree; this class does not derive one from
     * the other.
     */
    private String adminStatus;
    private String status;
    /**
     * Speed is text, not a number, so comparing speeds needs parsing first; as strings, "9" sorts
     * after "10".
     */
    private String speed;
    private String macAddress;
    /**
     * The index is also a String, so an index of 10 is held as "10" and must be parsed before any
     * numeric use.
     */
    private String ifIndex;
    private String duplex;
    private String isisSupport;
    /**
     * VLAN ids are strings too, so a missing value stays null rather than becoming the 0 that a
     * primitive numeric field would default to.
     */
    private String nativeVlanId;
    private String serialNo;
    private String vlanId;
    /**
     * The owning device is identified only by its id; the interface's own id is the last field,
     * and no device object is held.
     */
    private String deviceId;
    private String portName;
    private String mediaType;
    /**
     * The mapped physical interface is given by both a name and an id. The two are set
     * independently, with no check that they refer to the same interface.
     */
    private String mappedPhysicalInterfaceName;
    private String mappedPhysicalInterfaceId;
    private String id;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVoiceVlan() {
        return voiceVlan;
    }

    public void setVoiceVlan(String voiceVlan) {
        this.voiceVlan = voiceVlan;
    }

    public String getIpv4Mask() {
        return ipv4Mask;
    }

    public void setIpv4Mask(String ipv4Mask) {
        this.ipv4Mask = ipv4Mask;
    }

    public String getIpv4Address() {
        return ipv4Address;
    }

    public void setIpv4Address(String ipv4Address) {
        this.ipv4Address = ipv4Address;
    }

    public String getPortMode() {
        return portMode;
    }

    public void setPortMode(String portMode) {
        this.portMode = portMode;
    }

    public String getAdminStatus() {
        return adminStatus;
    }

    public void setAdminStatus(String adminStatus) {
        this.adminStatus = adminStatus;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getIfIndex() {
        return ifIndex;
    }

    public void setIfIndex(String ifIndex) {
        this.ifIndex = ifIndex;
    }

    public String getDuplex() {
        return duplex;
    }

    public void setDuplex(String duplex) {
        this.duplex = duplex;
    }

    public String getIsisSupport() {
        return isisSupport;
    }

    public void setIsisSupport(String isisSupport) {
        this.isisSupport = isisSupport;
    }

    public String getNativeVlanId() {
        return nativeVlanId;
    }

    public void setNativeVlanId(String nativeVlanId) {
        this.nativeVlanId = nativeVlanId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getVlanId() {
        return vlanId;
    }

    public void setVlanId(String vlanId) {
        this.vlanId = vlanId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMappedPhysicalInterfaceName() {
        return mappedPhysicalInterfaceName;
    }

    public void setMappedPhysicalInterfaceName(String mappedPhysicalInterfaceName) {
        this.mappedPhysicalInterfaceName = mappedPhysicalInterfaceName;
    }

    public String getMappedPhysicalInterfaceId() {
        return mappedPhysicalInterfaceId;
    }

    public void setMappedPhysicalInterfaceId(String mappedPhysicalInterfaceId) {
        this.mappedPhysicalInterfaceId = mappedPhysicalInterfaceId;
    }
}
