/*
 * Treats a pair of full interface ids on different devices as a connection from a source to a
 * destination. It reuses the parent's storage and its different-device check, reading the parent's
 * first id as the source and the second as the destination. Equality and hashing here depend on
 * that order, so reversing a connection gives an unequal object.
 */
package com.melritix.lanet.commons.domain.device;

import java.util.Objects;

/**
 * Directional version of {@link FullInterDeviceInterfaceIdConnection}.
 */
public class DirectionalFullInterDeviceInterfaceIdConnection extends FullInterDeviceInterfaceIdConnection {

    public DirectionalFullInterDeviceInterfaceIdConnection(FullInterfaceId sourceInterfaceId, FullInterfaceId destinationInterfaceId) {
        super(sourceInterfaceId, destinationInterfaceId);
    }

    /**
     * Copies the parent's order as it stands, so interfaceId1 becomes the source.
     */
    public DirectionalFullInterDeviceInterfaceIdConnection(FullInterDeviceInterfaceIdConnection interfaceIdConnection) {
        super(interfaceIdConnection.getInterfaceId1(), interfaceIdConnection.getInterfaceId2());
    }

    public FullInterfaceId getSourceInterfaceId() {
        return getInterfaceId1();
    }

    public FullInterfaceId getDestinationInterfaceId() {
        return getInterfaceId2();
    }

    @Override
    public DirectionalFullInterDeviceInterfaceIdConnection getReverseConnectionInstance() {
        return new DirectionalFullInterDeviceInterfaceIdConnection(getDestinationInterfaceId(), getSourceInterfaceId());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final FullInterDeviceInterfaceIdConnection other = (FullInterDeviceInterfaceIdConnection) obj;
        // Unlike the parent, only the same order matches: A to B does not equal B to A, and the
        // class check above keeps a parent instance from ever equalling this one.
        return getInterfaceId1().equals(other.getInterfaceId1()) && getInterfaceId2().equals(other.getInterfaceId2());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Order-sensitive: source and destination hash codes 1 and 2 give (119+1)*17+2 = 2042, and
        // swapped they give (119+2)*17+1 = 2058.
        hash = 17 * hash + Objects.hashCode(getSourceInterfaceId());
        hash = 17 * hash + Objects.hashCode(getDestinationInterfaceId());
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + "sourceInterfaceId=" + getSourceInterfaceId() +
                ", destinationInterfaceId=" + getDestinationInterfaceId() +
                ']';
    }
}
