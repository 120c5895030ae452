/*
 * Holds the color and system IP of one device attached to an alarm, read from JSON with unknown
 * keys ignored.
 */
package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiAlarmDeviceModel {

    private String color;

    private String systemIp;

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Renames the whole property, so system-ip is the key used for both reading and writing.
     */
    @JsonProperty("system-ip")
    public void setSystemIp(String systemIp) {
        this.systemIp = systemIp;
    }

    public String getColor() {
        return color;
    }

    public String getSystemIp() {
        return systemIp;
    }
}
