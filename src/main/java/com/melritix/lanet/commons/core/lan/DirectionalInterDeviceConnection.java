/*
 * Makes an interface-to-interface connection direction-aware by reading the first id as the source
 * and the second as the destination. Reversing swaps the two, and equality compares source with
 * source and destination with destination. A connection and its reverse are therefore equal only
 * when both ends are the same.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.lanet.commons.domain.device.InterDeviceInterfaceIndexIdConnection;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;

import net.jcip.annotations.Immutable;

@Immutable
public class DirectionalInterDeviceConnection extends InterDeviceInterfaceIndexIdConnection {

    public DirectionalInterDeviceConnection(InterfaceIndexId sourceInterfaceIndexId,
                                            InterfaceIndexId destinationInterfaceIndexId) {
        super(sourceInterfaceIndexId, destinationInterfaceIndexId);
    }

    /**
     * Keeps the parent's id order as it is, so its first id becomes the source.
     */
    public DirectionalInterDeviceConnection(InterDeviceInterfaceIndexIdConnection interDeviceConnection) {
        super(interDeviceConnection.getInterfaceIndexId1(),
                interDeviceConnection.getInterfaceIndexId2());
    }

    public InterfaceIndexId getSourceInterfaceIndexId() {
        return getInterfaceIndexId1();
    }

    public InterfaceIndexId getDestinationInterfaceIndexId() {
        return getInterfaceIndexId2();
    }

    @Override
    public DirectionalInterDeviceConnection getReverseConnectionInstance() {
        return new DirectionalInterDeviceConnection(getInterfaceIndexId2(),
                getInterfaceIndexId1());
    }

    @Override
    public String toString() {
        return "DirectionalInterDeviceConnection[" +
                "sourceInterfaceIndexId=" + getSourceInterfaceIndexId() +
                ", destinationInterfaceIndexId=" + getDestinationInterfaceIndexId() +
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Exact class comparison means a plain parent-type connection is never equal to a
        // directional one, even with the same ids.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final DirectionalInterDeviceConnection that = (DirectionalInterDeviceConnection) o;

        return getSourceInterfaceIndexId().equals(that.getSourceInterfaceIndexId())
                && getDestinationInterfaceIndexId().equals(that.getDestinationInterfaceIndexId());
    }

    @Override
    public int hashCode() {
        // Reuses the parent's hash rather than computing one from source and destination.
        return super.hashCode();
    }

}
