/*
 * Holds one site's configuration: its name, its IP address ranges, its device serials, its WAN
 * IPv4 addresses and whether it is a data center. The constructor rejects null arguments through
 * ValidationUtils.checkNull and stores each collection in the immutable type CollectionUtils
 * converts it to. The getters then return those stored collections directly.
 */
package com.melritix.lanet.commons.core.site.resolver;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class SiteInfo {

    private final String siteName;
    private final ImmutableList<IpAddressRange> addressRanges;
    private final ImmutableSet<DeviceSerial> devices;
    private final ImmutableSet<Ipv4Address> wanAddresses;
    /**
     * Set by the caller. SiteResolverUtils fills devices and WAN addresses only for sites where
     * this is true.
     */
    private final boolean dataCenter;

    public SiteInfo(
            final String siteName,
            final List<IpAddressRange> addressRanges,
            final Set<DeviceSerial> devices,
            final Set<Ipv4Address> wanAddresses,
            final boolean dataCenter) {

        // Only the four object arguments are checked, because dataCenter is a primitive.
        ValidationUtils.checkNull(siteName);
        ValidationUtils.checkNull(addressRanges);
        ValidationUtils.checkNull(devices);
        ValidationUtils.checkNull(wanAddresses);

        this.siteName = siteName;
        // The fields are declared with immutable collection types, so the getters below can expose
        // them without wrapping.
        this.addressRanges = CollectionUtils.toImmutableList(addressRanges);
        this.devices = CollectionUtils.toImmutableSet(devices);
        this.wanAddresses = CollectionUtils.toImmutableSet(wanAddresses);
        this.dataCenter = dataCenter;
    }

    public String getSiteName() {
        return siteName;
    }

    public List<IpAddressRange> getAddressRanges() {
        return addressRanges;
    }

    public Set<DeviceSerial> getDevices() {
        return devices;
    }

    public Set<Ipv4Address> getWanAddresses() {
        return wanAddresses;
    }

    public boolean isDataCenter() {
        return dataCenter;
    }

    @Override
    public String toString() {
        return "SiteInfo[" +
                "siteName=" + siteName +
                ",addressRanges=" + addressRanges +
                ",devices=" + devices +
                ",wanAddresses=" + wanAddresses +
                ",dataCenter=" + dataCenter +
                "]";
    }
}
