/*
 * Mutable, serializable record of one site: its name, identifying IPv4 address, IP ranges, master
 * controllers, border routers, a device-to-group map and several status flags. Identity rests on
 * the site address alone, so equals and hashCode ignore everything else. The collection getters
 * hand out the live internal sets and maps, so callers add and remove entries in place. getDevices
 * instead builds a fresh union.
 */
package com.melritix.lanet.commons.core.pfr;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SiteStage implements Serializable {
    @SuppressWarnings("CanBeFinal")
    private String name;
    private final Ipv4Address siteId;
    private Set<IpAddressRange> ipRanges = new HashSet<>();
    private final Set<DeviceSerial> masterControllers = new HashSet<>();
    private final Map<DeviceSerial, BRStage> borderRoutersMap = new HashMap<>();
    @SuppressWarnings("CanBeFinal")
    private boolean allowSiteAddition;
    /**
     * These three flags start false and change only through their setters; allowSiteAddition and
     * hasConsistentGroups also default to false as plain booleans.
     */
    private boolean foundDestinationPrefixIps = false;
    private boolean hasNewSiteIps = false;
    private boolean isNewSiteStage = false;

    /**
     * Filled by callers through getDeviceToGroupIdMap; nothing in this class reads it except
     * toString.
     */
    private final Map<DeviceSerial, GroupIdentifier> deviceToGroupMap = new HashMap<>();
    private boolean hasConsistentGroups;

    //Keep track of Site specific Group Info.
    private GroupIdentifier consistentGroupIdentifier;
    private EntityTag consistentGroupSiteTag;

    /**
     * The name is trimmed before the empty check, so " Site A " is stored as "Site A" and a name
     * of only spaces fails the check.
     */
    public SiteStage(final Ipv4Address siteId, final String name) {
        ValidationUtils.checkAllNull(siteId, name);
        final String siteName = name.trim();
        ValidationUtils.checkEmptyString(siteName);
        this.siteId = siteId;
        this.name = siteName;
    }

    /**
     * The given collections are copied element by element into this object's own containers, so
     * later changes to the caller's sets or map do not show here; a null argument leaves that
     * container empty.
     */
    public SiteStage(final Ipv4Address siteId, final String name, final Set<IpAddressRange> ipRanges, final Set<DeviceSerial> masterControllers, final Map<DeviceSerial, BRStage> borderRouters) {
        this(siteId, name);
        if (ipRanges != null) this.ipRanges.addAll(ipRanges);
        if (masterControllers != null) this.masterControllers.addAll(masterControllers);
        if (borderRouters != null) this.borderRoutersMap.putAll(borderRouters);
    }

    /**
     * Lists the identity, collections and group map but none of the flags or the consistent-group
     * fields.
     */
    @Override
    public String toString() {
        return "SiteStage[name=" + name + ", siteId=" + siteId + ", ipRanges=" + ipRanges + ", masterControllers=" + masterControllers + ", borderRoutersMap=" + borderRoutersMap + ", deviceToGroupIdMap=" + deviceToGroupMap + "]";
    }

    public Ipv4Address getSiteId() {
        return this.siteId;
    }

    public void setName(final String name) {
        ValidationUtils.checkNull(name);
        final String newSiteName = name.trim();
        ValidationUtils.checkEmptyString(newSiteName);
        this.name = newSiteName;
    }

    public String getName() {
        return this.name;
    }

    public Set<IpAddressRange> getIpRanges() {
        return this.ipRanges;
    }

    public Set<DeviceSerial> getMasterControllers() {
        return this.masterControllers;
    }

    public Map<DeviceSerial, BRStage> getBorderRouters() {
        return this.borderRoutersMap;
    }

    public Map<DeviceSerial, GroupIdentifier> getDeviceToGroupIdMap() {
        return this.deviceToGroupMap;
    }

    /**
     * Builds a new set on each call, so a serial that is both a master controller and a border
     * router appears once, and changing the result leaves the stage untouched.
     */
    public Set<DeviceSerial> getDevices() {
        final Set<DeviceSerial> devices = new HashSet<>(masterControllers);
        devices.addAll(borderRoutersMap.keySet());
        return devices;
    }

    /**
     * Only siteId feeds the hash, matching equals, so renaming a stage or editing its collections
     * does not change where it sits in a hash set or map.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((siteId == null) ? 0 : siteId.hashCode());
        return result;
    }

    /**
     * Two stages are equal when their site addresses are equal, whatever their names, ranges or
     * devices; a subclass instance never equals a SiteStage because the classes must match
     * exactly.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SiteStage other = (SiteStage) obj;
        if (siteId == null && other.siteId != null) {
            return false;
        } else if (siteId != null && !siteId.equals(other.siteId)) {
            return false;
        }
        return true;
    }

    public GroupIdentifier getConsistentGroupIdentifier() {
        return consistentGroupIdentifier;
    }

    public void setConsistentGroupIdentifier(final GroupIdentifier consistentGroupIdentifier) {
        this.consistentGroupIdentifier = consistentGroupIdentifier;
    }

    public boolean hasConsistentGroups() {
        return hasConsistentGroups;
    }

    public void setHasConsistentGroups(final boolean hasConsistentGroups) {
        this.hasConsistentGroups = hasConsistentGroups;
    }

    public EntityTag getConsistentGroupSiteTag() {
        return consistentGroupSiteTag;
    }

    public void setConsistentGroupSiteTag(final EntityTag consistentGroupSiteTag) {
        this.consistentGroupSiteTag = consistentGroupSiteTag;
    }

    public boolean shouldAllowSiteAddEdit() {
        return this.allowSiteAddition;
    }

    public void setAllowSiteAddition(final boolean allowSiteAddition) {
        this.allowSiteAddition = allowSiteAddition;
    }

    public boolean hasFoundDestinationPrefixIps() {
        return this.foundDestinationPrefixIps;
    }

    public void setFoundDestinationPrefixIps(final boolean foundDestinationPrefixIps) {
        this.foundDestinationPrefixIps = foundDestinationPrefixIps;
    }

    public boolean isNewSiteStage() {
        return this.isNewSiteStage;
    }

    public void setIsNewSiteStage(final boolean isNewSiteStage) {
        this.isNewSiteStage = isNewSiteStage;
    }

    public boolean hasNewSiteIps() {
        return this.hasNewSiteIps;
    }

    public void setHasNewSiteIps(final boolean hasNewSiteIps) {
        this.hasNewSiteIps = hasNewSiteIps;
    }
}
