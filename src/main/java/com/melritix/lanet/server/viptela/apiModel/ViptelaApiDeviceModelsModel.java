/*
 * Holds a device model's name, template class and device class read from JSON; with no
 * @JsonProperty the keys are the camelCase field names, and unknown keys are ignored.
 */
package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiDeviceModelsModel {

    private String name;
    private String templateClass;
    private String deviceClass;

    public String getName() {
        return name;
    }

    public String getTemplateClass() {
        return templateClass;
    }

    public String getDeviceClass() {
        return deviceClass;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTemplateClass(String templateClass) {
        this.templateClass = templateClass;
    }

    public void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

    @Override
    public String toString() {
        // Each value is quoted, so a null prints as 'null' and looks the same as the text null.
        return "ViptelaApiDeviceModelsModel{" +
                "name='" + name + '\'' +
                ", templateClass='" + templateClass + '\'' +
                ", deviceClass='" + deviceClass + '\'' +
                '}';
    }
}
