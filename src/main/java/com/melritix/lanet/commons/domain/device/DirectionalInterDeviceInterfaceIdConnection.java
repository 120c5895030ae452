/*
 * Holds an ordered pair of plain interface ids that must sit on different devices, with factories
 * that build one from an undirected connection either as given or swapped. Equality and hashing
 * follow the order, so X to Y and Y to X are distinct keys.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.util.Objects;

/**
 * Directional version of {@link InterDeviceInterfaceIdConnection}
 */
public class DirectionalInterDeviceInterfaceIdConnection {
    private final InterfaceId interface1;
    private final InterfaceId interface2;

    public DirectionalInterDeviceInterfaceIdConnection(InterfaceId interface1, InterfaceId interface2) {
        ValidationUtils.checkNull(interface1);
        ValidationUtils.checkNull(interface2);

        // Both ids were checked for null above before getDeviceSerial is read; a pair on one
        // device is refused with IllegalArgumentException.
        final DeviceSerial deviceSerial1 = interface1.getDeviceSerial();
        final DeviceSerial deviceSerial2 = interface2.getDeviceSerial();
        if (deviceSerial1.equals(deviceSerial2)) {
            throw new IllegalArgumentException("Unable to create interface pair: " + interface1 + " and " + interface2 + " cannot be from the same device");
        }

        this.interface1 = interface1;
        this.interface2 = interface2;
    }

    /**
     * Keeps the source connection's order, so its getInterface1 becomes interface1.
     */
    public static DirectionalInterDeviceInterfaceIdConnection fromInterDeviceInterfaceIdConnection(InterDeviceInterfaceIdConnection interDeviceInterfaceidConnection) {
        return new DirectionalInterDeviceInterfaceIdConnection(interDeviceInterfaceidConnection.getInterface1(), interDeviceInterfaceidConnection.getInterface2());
    }

    /**
     * Swaps the ends, so the connection's interface2 becomes interface1 here; the constructor
     * still refuses same-device pairs.
     */
    public static DirectionalInterDeviceInterfaceIdConnection fromReversedInterDeviceInterfaceIdConnection(InterDeviceInterfaceIdConnection interDeviceInterfaceidConnection) {
        return new DirectionalInterDeviceInterfaceIdConnection(interDeviceInterfaceidConnection.getInterface2(), interDeviceInterfaceidConnection.getInterface1());
    }

    public InterfaceId getInterface1() {
        return interface1;
    }

    public InterfaceId getInterface2() {
        return interface2;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Needs an exact class match, so a subclass instance never equals this one.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final DirectionalInterDeviceInterfaceIdConnection other = (DirectionalInterDeviceInterfaceIdConnection) obj;
        if (!Objects.equals(this.interface1, other.interface1)) {
            return false;
        }
        return Objects.equals(this.interface2, other.interface2);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Order matters: hash codes 1 then 2 give (3*43+1)*43+2 = 5592, while 2 then 1 give 5634.
        hash = 43 * hash + Objects.hashCode(this.interface1);
        hash = 43 * hash + Objects.hashCode(this.interface2);
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "interface1=" + getInterface1() +
                ", interface2=" + getInterface2() +
                ']';
    }
}
