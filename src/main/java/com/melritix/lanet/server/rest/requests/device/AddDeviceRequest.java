/*
 * Request body for adding one device, filled by Jackson from JSON, with unknown properties
 * ignored. It carries a discovery result id, the device settings and discovered interfaces, the
 * target node, the site, tags and group, and an optional sample ratio. Only the site, tag and
 * group getters replace a missing value with an empty string. The other getters return null when
 * the JSON omitted the field.
 */
package com.melritix.lanet.server.rest.requests.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.rest.resources.DeviceSettingsJsonWrapper;
import com.melritix.lanet.server.rest.resources.ExtendedInterfaceDiscoveryModelJsonWrapper;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AddDeviceRequest {

    private String resultId;

    private DeviceSettingsJsonWrapper deviceSettings;

    private List<ExtendedInterfaceDiscoveryModelJsonWrapper> interfaces;

    private String nodeId;

    private String site;

    /**
     * Tags are kept as one raw string. Nothing in this class splits them into separate tags.
     */
    private String stringTags;

    private String group;

    /**
     * The type is boxed Integer, so an absent ratio stays null and is not read as 0.
     */
    private Integer userDefinedSampleRatio;

    public String getResultId() {
        return resultId;
    }

    public void setResultId(String resultId) {
        this.resultId = resultId;
    }

    public DeviceSettingsJsonWrapper getDeviceSettings() {
        return deviceSettings;
    }

    @JsonProperty("deviceSettings")
    public void setDeviceSettings(DeviceSettingsJsonWrapper deviceSettings) {
        this.deviceSettings = deviceSettings;
    }

    public List<ExtendedInterfaceDiscoveryModelJsonWrapper> getInterfaces() {
        return interfaces;
    }

    @JsonProperty("interfaces")
    public void setInterfaces(List<ExtendedInterfaceDiscoveryModelJsonWrapper> interfaceModelJsonWrapper) {
        this.interfaces = interfaceModelJsonWrapper;
    }

    /**
     * An omitted "site" and an explicit null both read back as "". Callers can therefore compare
     * or concatenate the result without a null check. stringTags and group below follow the same
     * rule.
     */
    public String getSite() {
        return site == null ? "" : site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getStringTags() {
        return stringTags == null ? "" : stringTags;
    }

    public void setStringTags(String stringTags) {
        this.stringTags = stringTags;
    }

    public String getGroup() { return group == null ? "" : group; }

    public void setGroup(String group) { this.group = group; }

    /**
     * Unlike site, tags and group, the node id is returned exactly as stored, so it can be null.
     */
    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Integer getUserDefinedSampleRatio() { return userDefinedSampleRatio; }

    public void setUserDefinedSampleRatio(Integer userDefinedSampleRatio) { this.userDefinedSampleRatio = userDefinedSampleRatio; }
}
