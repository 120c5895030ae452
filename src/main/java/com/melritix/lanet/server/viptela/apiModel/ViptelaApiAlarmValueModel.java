/*
 * Holds the per-device details carried in an alarm's values list, read from hyphenated JSON keys
 * through @JsonProperty on the getters. When written back out, the fields marked NON_NULL are left
 * out if null, while system IP and host name follow the mapper's default inclusion.
 */
package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiAlarmValueModel {
    private String systemIp;

    private String hostName;

    /**
     * NON_NULL only affects writing: a null here drops the key from the output instead of emitting
     * null, and reading is unchanged.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String color;

    /**
     * Kept as text; no numeric parsing or range check is done on it, and the same holds for the
     * router and VPN ids.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String siteId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String routerId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String vpnId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String rebootReason;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String ifName;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String newState;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String warning;

    public String getColor() {
        return color;
    }

    /**
     * Renames the property in both directions, so the setter below also reads system-ip.
     */
    @JsonProperty("system-ip")
    public String getSystemIp() {
        return systemIp;
    }

    @JsonProperty("host-name")
    public String getHostName() {
        return hostName;
    }

    @JsonProperty("site-id")
    public String getSiteId() {
        return siteId;
    }

    @JsonProperty("router-id")
    public String getRouterId() {
        return routerId;
    }

    @JsonProperty("vpn-id")
    public String getVpnId() {
        return vpnId;
    }

    @JsonProperty("reboot-reason")
    public String getRebootReason() {
        return rebootReason;
    }

    @JsonProperty("if-name")
    public String getIfName() {
        return ifName;
    }

    @JsonProperty("new-state")
    public String getNewState() {
        return newState;
    }

    /**
     * No rename, so the key is warning; color likewise uses its field name.
     */
    public String getWarning() {
        return warning;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setSystemIp(String systemIp) {
        this.systemIp = systemIp;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public void setVpnId(String vpnId) {
        this.vpnId = vpnId;
    }

    public void setRebootReason(String rebootReason) {
        this.rebootReason = rebootReason;
    }

    public void setIfName(String ifName) {
        this.ifName = ifName;
    }

    public void setNewState(String newState) {
        this.newState = newState;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }
}
