/*
 * Serializable, final value object that the discovery manager returns from its batch operations.
 * It holds the devices found, the IP addresses that failed, and a flag telling whether the run
 * completed. Both lists are null-checked and stored through CollectionUtils.toImmutableList, and
 * the getters return those stored lists.
 */
package com.melritix.lanet.commons.core.discovery;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public final class DiscoveryManagerResult implements Serializable {

    private final List<DeviceModel> discoveredDevices;
    private final List<IpAddress> failedIpAddresses;
    private final boolean isCompleted;

    /**
     * Convenience form for runs with no failures: it passes an empty failed-address list to the
     * full constructor.
     */
    public DiscoveryManagerResult(final List<DeviceModel> discoveredDevices, final boolean isCompleted) {
        this(discoveredDevices, Collections.<IpAddress>emptyList(), isCompleted);
    }

    /**
     * Both lists go through ValidationUtils.checkNull before anything is assigned, so a null list
     * is never stored.
     */
    public DiscoveryManagerResult(final List<DeviceModel> discoveredDevices, final List<IpAddress> failedIpAddresses, final boolean isCompleted) {
        ValidationUtils.checkNull(discoveredDevices);
        ValidationUtils.checkNull(failedIpAddresses);
        this.discoveredDevices = CollectionUtils.toImmutableList(discoveredDevices);
        this.failedIpAddresses = CollectionUtils.toImmutableList(failedIpAddresses);
        this.isCompleted = isCompleted;
    }

    public List<DeviceModel> getDiscoveredDevices() {
        return discoveredDevices;
    }

    public List<IpAddress> getFailedIpAddresses() {
        return failedIpAddresses;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    @Override
    public String toString() {
        // Only the discovered devices and the completion flag are printed; failed addresses do not
        // appear in the output.
        return "DiscoveryManagerResult [identifiedDevices=" + discoveredDevices + ", isCompleted=" + isCompleted + "]";
    }

}
