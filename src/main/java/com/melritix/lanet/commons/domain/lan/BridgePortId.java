/*
 * Identifies a port by its full BridgeId plus a port number. It also derives a BridgeMacPortId
 * from the bridge's MAC, so callers can key by MAC and port alone. The port number is kept only
 * inside that derived object.
 */
package com.melritix.lanet.commons.domain.lan;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Instances of this class represent a bridgeId/portNumber combination.
 */
@Immutable
public class BridgePortId implements Serializable {

    private final BridgeId bridgeId;
    private final BridgeMacPortId bridgeMacPortId;
    private final int hashCode;

    public BridgePortId(BridgeId bridgeId, long portNumber) {
        ValidationUtils.checkNull(bridgeId);
        this.bridgeId = bridgeId;
        // The derived id is built from only the low 48 bits of the BridgeId, so two bridges that
        // differ only in priority give BridgeMacPortIds with the same MAC value.
        this.bridgeMacPortId = new BridgeMacPortId(bridgeId.getMacAddress(), portNumber);
        // This must follow the previous line, because generateHashCode reads the port number
        // through bridgeMacPortId; called earlier, it would throw a NullPointerException.
        this.hashCode = generateHashCode();
    }

    public BridgeId getBridgeId() {
        return bridgeId;
    }

    public BridgeMacPortId getBridgeMacPortId() {
        return bridgeMacPortId;
    }

    public long getPortNumber() {
        return getBridgeMacPortId().getPortNumber();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final BridgePortId other = (BridgePortId) obj;
        // Compares the whole 64-bit BridgeId, including priority, not just the MAC.
        return this.getBridgeId().equals(other.getBridgeId())
            && this.getPortNumber() == other.getPortNumber();
    }

    private int generateHashCode() {
        int hash = 3;
        hash = 31 * hash + Objects.hashCode(this.bridgeId);
        hash = 31 * hash + (int) (this.getPortNumber() ^ (this.getPortNumber() >>> 32));
        return hash;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        // With priority 32768 and MAC 00-11-22-33-44-55 on port 5, this prints
        // "BridgePortId[bridgeId=32768.00-11-22-33-44-55, portNumber=5]".
        return "BridgePortId[" + "bridgeId=" + getBridgeId().format(BridgeId.Format.DASH) + ", portNumber=" + getPortNumber() + "]";
    }
}
