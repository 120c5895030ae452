/*
 * Holds one WAN interface of a border router as an immutable value with six public final fields,
 * which can be read directly or through getters. BRStage collects these in a HashSet, so equals
 * and hashCode, which both use all six fields, decide when two learned interfaces count as one.
 */
package com.melritix.lanet.commons.core.pfr;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A WAN interface of a border router as learned from PfRv3: its name and ifIndex, its ingress and
 * egress capacity and its service provider, which may be null.
 */
@Immutable
public class WanInterfaceStage implements Serializable {
    public final DeviceSerial deviceSerial;
    public final String interfaceName;
    public final long ifIndex;
    public final long ingressCapacity;
    public final long egressCapacity;
    public final String serviceProvider;

    public WanInterfaceStage(final DeviceSerial deviceSerial, final String interfaceName, final long ifIndex, final long ingressCapacity,
                             final long egressCapacity, final String serviceProvider) {
        // Only the device serial and interface name go to the check; the service provider may be
        // null, and the numbers are taken as given.
        ValidationUtils.checkAllNull(deviceSerial, interfaceName);
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.ifIndex = ifIndex;
        this.ingressCapacity = ingressCapacity;
        this.egressCapacity = egressCapacity;
        this.serviceProvider = serviceProvider;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    /**
     * Boxes the primitive field into a Long on each call.
     */
    public Long getIngressCapacity() {
        return ingressCapacity;
    }

    public Long getEgressCapacity() {
        return egressCapacity;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final WanInterfaceStage that = (WanInterfaceStage) o;
        // Calls equals on deviceSerial and interfaceName directly, relying on the constructor's
        // check. The serviceProvider goes through Objects.equals, so two null providers are equal.
        return ifIndex == that.ifIndex && ingressCapacity == that.ingressCapacity && egressCapacity == that.egressCapacity
                && deviceSerial.equals(that.deviceSerial) && interfaceName.equals(that.interfaceName)
                && Objects.equals(serviceProvider, that.serviceProvider);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceSerial, interfaceName, ifIndex, ingressCapacity, egressCapacity, serviceProvider);
    }
}
