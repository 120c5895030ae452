/*
 * Describes one device from an inventory listing read from JSON, with hyphenated keys mapped
 * through @JsonProperty on the getters. Only host name has a setter; Jackson fills the other
 * fields directly, since by default it uses the private field as the mutator once an annotated
 * getter exists. toString renders the uptime as a date for logs.
 */
package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiDeviceModel {

    private String deviceModel;
    private String deviceType;
    private String localSystemIp;
    private String systemIp;
    private String deviceId;
    private String uuid;
    private String hostName;
    private String rechability;
    /**
     * Coordinates stay as text; nothing converts them to numbers or checks their range.
     */
    private String latitude;
    private String longitude;
    private String os;
    private String siteId;
    private String version;
    private String timezone;
    /**
     * Raw numeric uptime value; toString reads it as epoch milliseconds.
     */
    private Long uptimeDate;

    @JsonProperty("device-model")
    public String getDeviceModel() {
        return deviceModel;
    }

    @JsonProperty("device-type")
    public String getDeviceType() {
        return deviceType;
    }

    @JsonProperty("deviceId")
    public String getDeviceId() {
        return deviceId;
    }

    @JsonProperty("uuid")
    public String getUuid() {
        return uuid;
    }

    @JsonProperty("host-name")
    public String getHostName() {
        return hostName;
    }

    @JsonProperty("system-ip")
    public String getSystemIp() {
        return systemIp;
    }

    @JsonProperty("local-system-ip")
    public String getLocalSystemIp() {
        return localSystemIp;
    }

    /**
     * The only setter, so host name is the one field other code can change after loading.
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Bound to the key reachability although the field and getter are spelled rechability.
     */
    @JsonProperty("reachability")
    public String getRechability() {
        return rechability;
    }

    @JsonProperty("latitude")
    public String getLatitude() {
        return latitude;
    }

    @JsonProperty("longitude")
    public String getLongitude() {
        return longitude;
    }

    @JsonProperty("device-os")
    public String getOs() {
        return os;
    }

    @JsonProperty("site-id")
    public String getSiteId() {
        return siteId;
    }

    @JsonProperty("version")
    public String getVersion() {
        return version;
    }

    @JsonProperty("timezone")
    public String getTimezone() {
        return timezone;
    }

    @JsonProperty("uptime-date")
    public Long getUptimeDate() {
        return uptimeDate;
    }

    @Override
    public String toString() {
        // A null uptime prints as null rather than being passed to new Date.
        return "deviceModel: " + deviceModel + ", deviceType: " + deviceType + ", deviceId: " + deviceId + ", systemIp: " + systemIp +
                ", localSystemIp: " + localSystemIp + ", uuid:" + uuid + ", hostName: " + hostName + ", reachability: " + rechability +
                ", latitude: " + latitude + ", longitude: " + longitude + ", os: " + os + ", siteId: " + siteId + ", version: " + version +
                ", timezone: " + timezone + ", uptimeDate: " + (uptimeDate == null ? null : new Date(uptimeDate));
    }
}
