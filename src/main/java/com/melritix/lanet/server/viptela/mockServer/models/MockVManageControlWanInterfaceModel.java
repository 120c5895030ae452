/*
 * Describes one WAN interface row whose Jackson property names are mostly hyphenated, so
 * serializing an instance yields keys such as vdevice-name and admin-state. The constructor fills
 * four identity values, and every other field starts from a fixed initializer; the system IP lands
 * in three fields at once. Each field then has a plain getter and setter with no checks, so later
 * changes can break the link between those three IP fields.
 */
package com.melritix.lanet.server.viptela.mockServer.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class MockVManageControlWanInterfaceModel {

    private String recordId = "#33:20";
    private Integer instance = 0;

    /**
     * The JSON key comes from the annotation, not the Java name; changing the string changes the
     * key consumers read, while renaming the field alone does not.
     */
    @JsonProperty("vdevice-name")
    private String vdeviceName;
    /**
     * color has no annotation and is set only by the constructor or setColor, so it keeps its Java
     * name as the key.
     */
    private String color;

    @JsonProperty("admin-state")
    private String adminState = "up";

    @JsonProperty("interface")
    private String interfaceName;

    @JsonProperty("restrict-str")
    private String restrictStr = "yes";

    @JsonProperty("private-ipv6")
    private String privateIpv6 = "::";

    @JsonProperty("private-ip")
    private String privateIp;

    @JsonProperty("per-wan-max-controllers")
    private Integer perWanMaxControllers = 0;

    @JsonProperty("num-vsmarts")
    private Integer numVsmarts = 0;

    @JsonProperty("num-vmanage")
    private Integer numVmanages = 0;

    private String preference = "0";

    @JsonProperty("wan-time-since-port-hop")
    private String wanTimeSincePortHop = "0:00:00:00";

    @JsonProperty("spi-change")
    private String spiChange = "0:11:30:40";

    /**
     * createTimeStamp and lastUpdated are fixed long literals, identical in every instance, so two
     * rows differ only in the constructor-supplied values unless setters are used.
     */
    private Long createTimeStamp = 1494255261738L;

    private Integer index = 1;

    private Integer weight = 1;

    /**
     * privatePort and publicPort both start at 12346, in the same way that privateIp and publicIp
     * both start as the system IP.
     */
    @JsonProperty("private-port")
    private Integer privatePort = 12346;

    @JsonProperty("vbond-as-stun-server")
    private String vbondAsStunServer = "no";

    @JsonProperty("vdevice-host-name")
    private String vdeviceHostName;

    @JsonProperty("control-str")
    private String controlStr = "no";

    private String carrier = "default";

    @JsonProperty("vdevice-dataKe")
    private String vdeviceDataKey = "1.1.1.1-0-1";

    @JsonProperty("vmanage-connection-preference")
    private String vmanageConnectionPreference = "5";

    @JsonProperty("last-resort")
    private String lastResort = "No";

    @JsonProperty("public-ip")
    private String publicIp;

    @JsonProperty("operation-state")
    private String operationState = "up";

    @JsonProperty("public-port")
    private Integer publicPort = 12346;

    @JsonProperty("lastupdated")
    private Long lastUpdated = 1506461374250L;

    @JsonProperty("wan-port-hopped")
    private String wanPortHopped = "FALSE";

    /**
     * Fields not named here keep their initializers; for example, a call with system IP s, color
     * "blue", interface "ge0/0" and host name "edge1" gives vdeviceName, privateIp and publicIp
     * all equal to s, adminState "up" and privatePort 12346.
     */
    public MockVManageControlWanInterfaceModel(String systemIp, String color, String interfaceName, String deviceHostName) {
        // All four arguments go to ValidationUtils.checkAllNull before any field is assigned, so
        // whatever that call does happens while the object still holds only its initializers.
        ValidationUtils.checkAllNull(systemIp, color, interfaceName, deviceHostName);

        // One value fills three fields; vdeviceName gets the system IP, not the host name, which
        // goes to vdeviceHostName below.
        this.vdeviceName = systemIp;
        this.privateIp = systemIp;
        this.publicIp = systemIp;

        this.color = color;
        this.interfaceName = interfaceName;
        this.vdeviceHostName = deviceHostName;


    }

    /**
     * The getters and setters below are plain field access with no validation, so a null passed to
     * any setter is stored as is.
     */
    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public Integer getInstance() {
        return instance;
    }

    public void setInstance(Integer instance) {
        this.instance = instance;
    }

    public String getVdeviceName() {
        return vdeviceName;
    }

    public void setVdeviceName(String vdeviceName) {
        this.vdeviceName = vdeviceName;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getRestrictStr() {
        return restrictStr;
    }

    public void setRestrictStr(String restrictStr) {
        this.restrictStr = restrictStr;
    }

    public String getPrivateIpv6() {
        return privateIpv6;
    }

    public void setPrivateIpv6(String privateIpv6) {
        this.privateIpv6 = privateIpv6;
    }

    public String getPrivateIp() {
        return privateIp;
    }

    /**
     * Setting privateIp alone does not touch publicIp or vdeviceName; the three hold the same
     * value only until one of them is changed.
     */
    public void setPrivateIp(String privateIp) {
        this.privateIp = privateIp;
    }

    public Integer getPerWanMaxControllers() {
        return perWanMaxControllers;
    }

    public void setPerWanMaxControllers(Integer perWanMaxControllers) {
        this.perWanMaxControllers = perWanMaxControllers;
    }

    public Integer getNumVsmarts() {
        return numVsmarts;
    }

    public void setNumVsmarts(Integer numVsmarts) {
        this.numVsmarts = numVsmarts;
    }

    public Integer getNumVmanages() {
        return numVmanages;
    }

    public void setNumVmanages(Integer numVmanages) {
        this.numVmanages = numVmanages;
    }

    public String getPreference() {
        return preference;
    }

    public void setPreference(String preference) {
        this.preference = preference;
    }

    public String getWanTimeSincePortHop() {
        return wanTimeSincePortHop;
    }

    public void setWanTimeSincePortHop(String wanTimeSincePortHop) {
        this.wanTimeSincePortHop = wanTimeSincePortHop;
    }

    public String getSpiChange() {
        return spiChange;
    }

    public void setSpiChange(String spiChange) {
        this.spiChange = spiChange;
    }

    public Long getCreateTimeStamp() {
        return createTimeStamp;
    }

    public void setCreateTimeStamp(Long createTimeStamp) {
        this.createTimeStamp = createTimeStamp;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getPrivatePort() {
        return privatePort;
    }

    public void setPrivatePort(Integer privatePort) {
        this.privatePort = privatePort;
    }

    public String getVbondAsStunServer() {
        return vbondAsStunServer;
    }

    public void setVbondAsStunServer(String vbondAsStunServer) {
        this.vbondAsStunServer = vbondAsStunServer;
    }

    public String getVdeviceHostName() {
        return vdeviceHostName;
    }

    public void setVdeviceHostName(String vdeviceHostName) {
        this.vdeviceHostName = vdeviceHostName;
    }

    public String getControlStr() {
        return controlStr;
    }

    public void setControlStr(String controlStr) {
        this.controlStr = controlStr;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getVdeviceDataKey() {
        return vdeviceDataKey;
    }

    public void setVdeviceDataKey(String vdeviceDataKey) {
        this.vdeviceDataKey = vdeviceDataKey;
    }

    public String getVmanageConnectionPreference() {
        return vmanageConnectionPreference;
    }

    public void setVmanageConnectionPreference(String vmanageConnectionPreference) {
        this.vmanageConnectionPreference = vmanageConnectionPreference;
    }

    public String getLastResort() {
        return lastResort;
    }

    public void setLastResort(String lastResort) {
        this.lastResort = lastResort;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public String getOperationState() {
        return operationState;
    }

    public void setOperationState(String operationState) {
        this.operationState = operationState;
    }

    public Integer getPublicPort() {
        return publicPort;
    }

    public void setPublicPort(Integer publicPort) {
        this.publicPort = publicPort;
    }

    /**
     * The annotation puts this value under the key lastupdated, so the capital U in the getter
     * name does not appear in the JSON.
     */
    public Long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getWanPortHopped() {
        return wanPortHopped;
    }

    public void setWanPortHopped(String wanPortHopped) {
        this.wanPortHopped = wanPortHopped;
    }
}
