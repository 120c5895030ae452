/*
 * Carries display data for one interface of a virtual device: names, an optional ifIndex, address,
 * mask and description. The constructor stores each string field as an empty string when given
 * null, so getters and equals never see null strings; ifIndex is the only field that may stay
 * null. The set methods leave the object unchanged and return a copy with one field replaced.
 * compareTo orders entries by ifIndex first and then by name.
 */
package com.melritix.lanet.commons.domain.device;

import java.io.Serializable;
import java.util.Objects;

public class IfNodeForVirtualDeviceDto implements Serializable, Comparable<IfNodeForVirtualDeviceDto> {
    private final String name;
    private final String abbreviatedName;
    private final Integer ifIndex;
    private final String ipAddress;
    private final String subnetMask;
    private final String description;

    /**
     * Builds an entry with all strings empty and no ifIndex.
     */
    public IfNodeForVirtualDeviceDto() {
        this(null, null, null, null, null, null);
    }

    public IfNodeForVirtualDeviceDto(String name, String abbreviatedName, Integer ifIndex, String ipAddress, String subnetMask, String description) {
        this.name = (name != null) ? name : "";
        this.abbreviatedName = (abbreviatedName != null) ? abbreviatedName : "";
        // Kept as given, null included; compareTo reads null as no index.
        this.ifIndex = ifIndex;
        this.ipAddress = (ipAddress != null) ? ipAddress : "";
        this.subnetMask = (subnetMask != null) ? subnetMask : "";
        this.description = (description != null) ? description : "";
    }

    /**
     * Returns a copy, so a caller that ignores the result keeps the old name.
     */
    public IfNodeForVirtualDeviceDto setName(String name) {
        return new IfNodeForVirtualDeviceDto(name, abbreviatedName, ifIndex, ipAddress, subnetMask, description);
    }

    public String getName() {
        return name;
    }

    IfNodeForVirtualDeviceDto setAbbreviatedName(String abbreviatedName) {
        return new IfNodeForVirtualDeviceDto(name, abbreviatedName, ifIndex, ipAddress, subnetMask, description);
    }

    public String getAbbreviatedName() {
        return abbreviatedName;
    }

    public IfNodeForVirtualDeviceDto setIfIndex(Integer ifIndex) {
        return new IfNodeForVirtualDeviceDto(name, abbreviatedName, ifIndex, ipAddress, subnetMask, description);
    }

    public Integer getIfIndex() {
        return ifIndex;
    }

    public IfNodeForVirtualDeviceDto setIpAddress(String ipAddress) {
        return new IfNodeForVirtualDeviceDto(name, abbreviatedName, ifIndex, ipAddress, subnetMask, description);
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public IfNodeForVirtualDeviceDto setSubnetMask(String subnetMask) {
        return new IfNodeForVirtualDeviceDto(name, abbreviatedName, ifIndex, ipAddress, subnetMask, description);
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public IfNodeForVirtualDeviceDto setDescription(String description) {
        return new IfNodeForVirtualDeviceDto(name, abbreviatedName, ifIndex, ipAddress, subnetMask, description);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "IfNodeForVirtualDeviceDto [name=" + name + ", abbreviatedName=" + abbreviatedName
                + ", ifIndex=" + ifIndex + ", ipAddress=" + ipAddress + ", subnetMask=" + subnetMask + ", description=" + description + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets a subclass instance compare equal to this one when all fields match.
        if (!(o instanceof IfNodeForVirtualDeviceDto)) return false;
        IfNodeForVirtualDeviceDto ds = (IfNodeForVirtualDeviceDto) o;
        // Plain equals on the strings works because the constructor replaced null with an empty
        // string; only ifIndex needs Objects.equals.
        return ((name.equals(ds.name)) && (abbreviatedName.equals(ds.abbreviatedName)) && (Objects.equals(ifIndex, ds.ifIndex)) && (ipAddress.equals(ds.ipAddress)) && (subnetMask.equals(ds.subnetMask)) && (description.equals(ds.description)));
    }

    @Override
    public int hashCode() {
        // XOR of the field hashes does not depend on which field holds which value, so swapping,
        // say, name and description leaves the hash unchanged.
        return (Objects.hashCode(name) ^ Objects.hashCode(abbreviatedName) ^ Objects.hashCode(ifIndex) ^ Objects.hashCode(ipAddress) ^ Objects.hashCode(subnetMask) ^ Objects.hashCode(description));
    }

    @Override
    public int compareTo(final IfNodeForVirtualDeviceDto o) {
        // Orders by ifIndex when both are set. An entry with an index comes before one without;
        // entries without an index are ordered by name.
        final Integer ifIndex1 = getIfIndex();
        final Integer ifIndex2 = o.getIfIndex();
        if (ifIndex1 != null && ifIndex2 != null) {
            // Example: indexes 3 and 7 give -4, so index 3 sorts first; equal indexes give 0
            // whatever the names.
            return ifIndex1 - ifIndex2;
        }
        if (ifIndex1 != null || ifIndex2 != null) {
            // Exactly one index is set here; an entry with index 4 against one without gives -1.
            return (ifIndex1 != null) ? -1 : 1;
        }
        return getName().compareTo(o.getName());
    }
}
