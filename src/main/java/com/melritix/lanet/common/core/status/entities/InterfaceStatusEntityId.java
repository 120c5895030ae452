/*
 * Key for the status of one interface, holding the device serial first and the interface name
 * second in one pair. Both constructors end in the same checks, so neither part is ever null, and
 * equality, hashing and the text form all work from the pair.
 */
package com.melritix.lanet.common.core.status.entities;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

/**
 * Identifies an interface whose status is tracked, by its device serial (first) and interface
 * name (second).
 */
@Immutable
public final class InterfaceStatusEntityId implements StatusEntityId<ImmutablePair<DeviceSerial, String>> {

    private static final long serialVersionUID = 1L;

    private final ImmutablePair<DeviceSerial, String> identifier;

    /**
     * Builds the pair from its parts and hands it to the checking constructor below, which catches
     * a null serial or name.
     */
    public InterfaceStatusEntityId(DeviceSerial deviceSerial, String interfaceName) {
        this(ImmutablePair.makePair(deviceSerial, interfaceName));
    }

    public InterfaceStatusEntityId(ImmutablePair<DeviceSerial, String> deviceSerialAndInterfaceName) {
        // The pair and both of its members are checked, so every key names a device and an
        // interface.
        ValidationUtils.checkNull(deviceSerialAndInterfaceName);
        ValidationUtils.checkNull(deviceSerialAndInterfaceName.getFirst());
        ValidationUtils.checkNull(deviceSerialAndInterfaceName.getSecond());
        this.identifier = deviceSerialAndInterfaceName;
    }

    @Override
    public ImmutablePair<DeviceSerial, String> getIdentifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InterfaceStatusEntityId)) {
            return false;
        }
        // Both the serial and the interface name must match, so the same interface name on another
        // device is another key.
        return identifier.equals(((InterfaceStatusEntityId) o).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        // Serial X and name eth0 give "InterfaceStatusEntityId{X, eth0}".
        return "InterfaceStatusEntityId{" + identifier.getFirst() + ", " + identifier.getSecond() + "}";
    }
}
