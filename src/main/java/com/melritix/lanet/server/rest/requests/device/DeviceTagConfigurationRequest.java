/*
 * Tag settings for one device identified by serial: a site name, a raw tag string and a group id.
 * Instances are grouped by BulkDeviceTagConfigurationRequest. Every field is a plain String with
 * no parsing or defaults, so a field that is never set reads back as null.
 */
package com.melritix.lanet.server.rest.requests.device;

public class DeviceTagConfigurationRequest {

    private String deviceSerial;
    private String siteName;
    private String stringTags;
    private String groupId;

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getStringTags() { return stringTags; }

    public void setStringTags(String stringTags) { this.stringTags = stringTags; }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }
}
