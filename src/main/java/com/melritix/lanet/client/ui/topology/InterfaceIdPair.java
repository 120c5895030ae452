package com.melritix.lanet.client.ui.topology;

import com.melritix.lanet.common.domain.device.InterfaceId;

import java.io.Serializable;
import java.util.Objects;

/**
 * A tunnel interface together with the interface it is associated with. The same pair is stored
 * under both interfaces, so pairs are compared by value to collapse them into one.
 */
public final class InterfaceIdPair implements Serializable {

    private static final long serialVersionUID = 1L;

    private final InterfaceId tunnelInterfaceId;
    private final InterfaceId relatedInterfaceId;

    public InterfaceIdPair(InterfaceId tunnelInterfaceId, InterfaceId relatedInterfaceId) {
        if (tunnelInterfaceId == null || relatedInterfaceId == null) {
            throw new IllegalArgumentException("both interface ids are required");
        }
        this.tunnelInterfaceId = tunnelInterfaceId;
        this.relatedInterfaceId = relatedInterfaceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InterfaceIdPair)) {
            return false;
        }
        final InterfaceIdPair other = (InterfaceIdPair) o;
        return tunnelInterfaceId.equals(other.tunnelInterfaceId) && relatedInterfaceId.equals(other.relatedInterfaceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tunnelInterfaceId, relatedInterfaceId);
    }

    @Override
    public String toString() {
        return tunnelInterfaceId + " <-> " + relatedInterfaceId;
    }
}
