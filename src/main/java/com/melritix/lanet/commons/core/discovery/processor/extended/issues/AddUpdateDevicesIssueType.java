/*
 * Lists the kinds of problem that can stop a discovered device, interface or VLAN from being added
 * or updated. Each constant pairs with a fixed human-readable description that
 * AddUpdateDevicesIssue copies out.
 */
package com.melritix.lanet.commons.core.discovery.processor.extended.issues;

public enum AddUpdateDevicesIssueType {

    /**
     * The first three constants cover limits being reached, the fourth covers devices with no
     * changes, and the last three cover serial or management-IP conflicts with devices already
     * present.
     */
    DEVICES_EXCEEDING_LICENSE_COUNT("Device Not Added: Exceeded License Count"),
    INTERFACES_EXCEEDING_MAX_SELECTED("Interface Not Added: Exceeded Maximum Selected Count"),
    VLANS_EXCEEDING_MAX_SELECTED("VLAN Not Added: Exceeded Maximum Selected Count"),
    DEVICES_NOT_ADDED_UPDATED("Device Not Added or Updated: No Changes"),
    DEVICE_SERIAL_DIFFERENT_NODE("Device Not Added: Device Already Exists on a Different Node"),
    DEVICE_SERIAL_DIFFERENT_IP("Device Not Added: Device Serial Conflicts With Already Added Device With Different Management IP"),
    DEVICE_IP_DIFFERENT_SERIAL("Device Not Added: Management IP Conflicts With Another Device On Same Node");

    /**
     * Assigned once in the constructor and never changed, although it is not declared final.
     */
    private String description;

    AddUpdateDevicesIssueType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
