/*
 * Links a Site to the devices that belong to it directly and to named groups of devices, mapped
 * from group name to member serials. The one-argument constructor starts with empty mutable
 * collections, while the three-argument constructor and the setters store the collections they are
 * given. The add methods write into whichever collections are held at that moment, and the getters
 * return those same collections.
 */
package com.melritix.lanet.commons.core.discovery.model.extended;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.site.Site;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ExtendedSiteModel implements Serializable {

    private Site site;
    private Set<DeviceSerial> deviceMembers;
    private Map<String, Set<DeviceSerial>> groupMembers;

    /**
     * Creating an empty HashSet and HashMap here lets addDeviceMembers and addGroupMembers work on
     * a freshly built instance.
     */
    public ExtendedSiteModel(final Site site) {
        this.site = site;
        this.deviceMembers = new HashSet<>();
        this.groupMembers = new HashMap<>();
    }

    /**
     * The collections are kept as given; if null is passed for either, the matching add method
     * later throws NullPointerException.
     */
    public ExtendedSiteModel(final Site site, final Set<DeviceSerial> deviceMembers,
                             final Map<String, Set<DeviceSerial>> groupMembers) {
        this.site = site;
        this.deviceMembers = deviceMembers;
        this.groupMembers = groupMembers;
    }

    public Site getSite() {
        return site;
    }

    public Set<DeviceSerial> getDeviceMembers() {
        return deviceMembers;
    }

    public Map<String, Set<DeviceSerial>> getGroupMembers() {
        return groupMembers;
    }

    public void setSite(final Site site) {
        this.site = site;
    }

    public void setDeviceMembers(final Set<DeviceSerial> deviceMembers) {
        this.deviceMembers = deviceMembers;
    }

    public void addDeviceMembers(final DeviceSerial deviceSerial) {
        // Under the Set contract, adding a serial that is already present leaves the set
        // unchanged.
        this.deviceMembers.add(deviceSerial);
    }

    public void setGroupMembers(final Map<String, Set<DeviceSerial>> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public void addGroupMembers(final String groupName, final Set<DeviceSerial> deviceSerials) {
        // Replaces any set already stored under the same name rather than merging: adding "core"
        // with {A} and then "core" with {B} leaves only {B}.
        this.groupMembers.put(groupName, deviceSerials);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[site=" + this.site + ", deviceMembers=" + this.deviceMembers +
                ", groupMembers=" + this.groupMembers + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExtendedSiteModel)) {
            return false;
        }
        ExtendedSiteModel that = (ExtendedSiteModel) o;
        return Objects.equals(site, that.site) &&
                Objects.equals(deviceMembers, that.deviceMembers) &&
                Objects.equals(groupMembers, that.groupMembers);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal site models share a hash code.
        return Objects.hash(site, deviceMembers, groupMembers);
    }
}
