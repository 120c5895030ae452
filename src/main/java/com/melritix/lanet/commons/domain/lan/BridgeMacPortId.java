/*
 * Pairs a bridge MAC address with a port number as an immutable value key. Equality and the cached
 * hash both use exactly these two fields.
 */
package com.melritix.lanet.commons.domain.lan;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Instances of this class represent a bridgeMac/portNumber combination.
 */
@Immutable
public class BridgeMacPortId implements Serializable {

    private final MacAddress bridgeMac;
    private final long portNumber;
    private final int hashCode;

    public BridgeMacPortId(MacAddress bridgeMac, long portNumber) {
        // bridgeMac is checked before it is stored, because equals and toString call its methods
        // without a null check.
        ValidationUtils.checkNull(bridgeMac);
        this.bridgeMac = bridgeMac;
        this.portNumber = portNumber;
        // The hash is computed once from the final fields, so it must run after both fields are
        // assigned.
        this.hashCode = generateHashCode();
    }

    public MacAddress getBridgeMac() {
        return bridgeMac;
    }

    public long getPortNumber() {
        return portNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The getClass comparison means an instance of a subclass never equals a BridgeMacPortId.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final BridgeMacPortId other = (BridgeMacPortId) obj;
        return this.getBridgeMac().equals(other.getBridgeMac())
            && this.getPortNumber() == other.getPortNumber();
    }

    private int generateHashCode() {
        int hash = 3;
        hash = 31 * hash + Objects.hashCode(this.bridgeMac);
        // Folds the 64-bit port number into 32 bits by XORing its high half into its low half; for
        // example, port 1 contributes 1.
        hash = 31 * hash + (int) (this.portNumber ^ (this.portNumber >>> 32));
        return hash;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        return "BridgeMacPortId[" + "bridgeMac=" + getBridgeMac().format(MacAddress.Format.DASH) + ", portNumber=" + getPortNumber() + "]";
    }
}
