/*
 * Maps one row of the control WAN interface state response onto the device name, interface name
 * and transport color. Jackson matches the API keys through the @JsonProperty names on the getters
 * and stores values through the setters. A key absent from a row leaves its field null.
 */
package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One control WAN interface row (/dataservice/data/device/state/ControlWanInterface): the device,
 * the interface and the transport color it carries. Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiWanInterfaceModel {

    private String vdeviceName;
    private String interfaceName;
    private String color;

    @JsonProperty("vdevice-name")
    public String getVdeviceName() {
        return vdeviceName;
    }

    public void setVdeviceName(String vdeviceName) {
        this.vdeviceName = vdeviceName;
    }

    /**
     * The API key is "interface", which is a Java reserved word, so the field is named
     * interfaceName.
     */
    @JsonProperty("interface")
    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    @JsonProperty("color")
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String toString() {
        // Used for log output; a null field prints as "null".
        return "vdeviceName: " + vdeviceName + ", interfaceName: " + interfaceName + ", color: " + color;
    }
}
