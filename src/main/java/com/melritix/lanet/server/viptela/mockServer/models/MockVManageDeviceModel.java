/*
 * Describes one device record, with fixed defaults for most fields and Jackson names from
 * @JsonProperty for some of them. The constructor derives the identity fields from a serial, a
 * host name, a site id and an IPv4 address. It then fills location, uptime, last-update and
 * connected-manager fields from random numbers, so each instance gets its own random UUID and
 * coordinates even from equal inputs. Each field has an unchecked getter and setter, and the two
 * list fields are mutable lists handed out by reference.
 */
package com.melritix.lanet.server.viptela.mockServer.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class MockVManageDeviceModel {

    @JsonProperty("device-model")
    private String deviceModel = "vedge-cloud";
    private String ompPeers = "1";
    /**
     * statusOrder and bfdSessionsUp are boxed Integers fixed at 4, while bfdSessions and
     * controlConnections hold their counts as strings.
     */
    private Integer statusOrder = new Integer(4);
    @JsonProperty("device-os")
    private String deviceOs = "next";
    private String timezone = "America/Los_Angeles";
    @JsonProperty("max-controllers")
    private String maxControllers = "0";
    private String latitude;
    @JsonProperty("system-ip")
    private String systemIp;
    @JsonProperty("site-id")
    private String siteId;
    private String deviceId;
    private UUID uuid;
    private String platform = "x86_64";
    @JsonProperty("board-serial")
    private String boardSerial;
    @JsonProperty("state_description")
    private String stateDescription = "All daemons up";
    private String personality = "vedge";
    private String isDeviceGeoData = "false";
    @JsonProperty("device-type")
    private String deviceType = "vedge";
    private String reachability = "reachable";
    private String state = "green";
    private String controlConnections = "2";
    private String longitude;
    @JsonProperty("domain-id")
    private String domainId = "1";
    /**
     * connectedVManages starts empty and the constructor adds exactly one random address, so each
     * new instance holds one entry until setConnectedVManages or a change to the returned list
     * alters it.
     */
    private List<String> connectedVManages = new ArrayList<>();
    private String model_sku = "None";
    @JsonProperty("host-name")
    private String hostname;
    private String version = "16.3.2-30";
    @JsonProperty("certificate-validity")
    private String certificateValidity = "Valid";
    private String bfdSessions = "4";
    @JsonProperty("device-groups")
    private List<String> deviceGroups = new ArrayList<>();
    /**
     * lastupdated and uptimeDate have no initializer; the constructor fills both from Random.
     */
    private Long lastupdated;
    private String validity = "valid";
    @JsonProperty("uptime-date")
    private Long uptimeDate;
    private Integer bfdSessionsUp = new Integer(4);
    private String status = "normal";

    /**
     * deviceSerial and ipv4Address must be non-null because methods are called on them here;
     * hostname and siteId are stored as given, with no check.
     */
    public MockVManageDeviceModel(DeviceSerial deviceSerial, String hostname, String siteId, Ipv4Address ipv4Address) {
        Random randomNumberGenerator = new Random();
        this.siteId = siteId;
        // The formatted address becomes deviceId, and systemIp then refers to that same string, so
        // both report the same address until a setter changes one of them.
        this.deviceId = ipv4Address.format();
        this.systemIp = deviceId;
        this.hostname = hostname;
        // boardSerial keeps only the serial's string form, not the DeviceSerial object.
        this.boardSerial = deviceSerial.getSerialString();
        // A new random UUID is made for each instance, so uuid never comes from the inputs.
        this.uuid = UUID.randomUUID();
        // The connected-manager address is built from a random int, so it is not derived from
        // systemIp or any other input.
        this.connectedVManages.add(new Ipv4Address(randomNumberGenerator.nextInt()).format());
        this.deviceGroups.add("No groups");

        Random random = new Random();
        // nextFloat gives a value in [0, 1), so latitude and longitude are decimal strings between
        // 0 and 1, for example "0.42".
        latitude= Float.toString(random.nextFloat());
        longitude = Float.toString(random.nextFloat());
        // nextLong can return any long, negatives included, so uptimeDate and lastupdated are not
        // tied to the current time.
        uptimeDate = random.nextLong();
        lastupdated = random.nextLong();

    }

    /**
     * Getters return the fields directly; for the two lists this is the live ArrayList, so callers
     * can change the device's groups and managers through it.
     */
    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOmpPeers() {
        return ompPeers;
    }

    public Integer getStatusOrder() {
        return statusOrder;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getMaxControllers() {
        return maxControllers;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getSystemIp() {
        return systemIp;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getPlatform() {
        return platform;
    }

    public String getBoardSerial() {
        return boardSerial;
    }

    public String getStateDescription() {
        return stateDescription;
    }

    public String getPersonality() {
        return personality;
    }

    public String getIsDeviceGeoData() {
        return isDeviceGeoData;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getReachability() {
        return reachability;
    }

    public String getState() {
        return state;
    }

    public String getControlConnections() {
        return controlConnections;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getDomainId() {
        return domainId;
    }

    public List<String> getConnectedVManages() {
        return connectedVManages;
    }

    public String getModel_sku() {
        return model_sku;
    }

    public String getHostname() {
        return hostname;
    }

    public String getVersion() {
        return version;
    }

    public String getCertificateValidity() {
        return certificateValidity;
    }

    public String getBfdSessions() {
        return bfdSessions;
    }

    public List<String> getDeviceGroups() {
        return deviceGroups;
    }

    public Long getLastupdated() {
        return lastupdated;
    }

    public String getValidity() {
        return validity;
    }

    public Long getUptimeDate() {
        return uptimeDate;
    }

    public Integer getBfdSessionsUp() {
        return bfdSessionsUp;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Setters assign without checks; setSystemIp and setDeviceId are independent, so calling one
     * leaves the other holding the constructor's address.
     */
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setOmpPeers(String ompPeers) {
        this.ompPeers = ompPeers;
    }

    public void setStatusOrder(Integer statusOrder) {
        this.statusOrder = statusOrder;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setMaxControllers(String maxControllers) {
        this.maxControllers = maxControllers;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setSystemIp(String systemIp) {
        this.systemIp = systemIp;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setBoardSerial(String boardSerial) {
        this.boardSerial = boardSerial;
    }

    public void setStateDescription(String stateDescription) {
        this.stateDescription = stateDescription;
    }

    public void setPersonality(String personality) {
        this.personality = personality;
    }

    public void setIsDeviceGeoData(String isDeviceGeoData) {
        this.isDeviceGeoData = isDeviceGeoData;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setReachability(String reachability) {
        this.reachability = reachability;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setControlConnections(String controlConnections) {
        this.controlConnections = controlConnections;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    /**
     * The list is stored as passed and replaces the one the constructor filled; passing null makes
     * getConnectedVManages return null.
     */
    public void setConnectedVManages(List<String> connectedVManages) {
        this.connectedVManages = connectedVManages;
    }

    public void setModel_sku(String model_sku) {
        this.model_sku = model_sku;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCertificateValidity(String certificateValidity) {
        this.certificateValidity = certificateValidity;
    }

    public void setBfdSessions(String bfdSessions) {
        this.bfdSessions = bfdSessions;
    }

    public void setDeviceGroups(List<String> deviceGroups) {
        this.deviceGroups = deviceGroups;
    }

    public void setLastupdated(Long lastupdated) {
        this.lastupdated = lastupdated;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public void setUptimeDate(Long uptimeDate) {
        this.uptimeDate = uptimeDate;
    }

    public void setBfdSessionsUp(Integer bfdSessionsUp) {
        this.bfdSessionsUp = bfdSessionsUp;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
