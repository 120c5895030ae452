/*
 * Serializable record of a flow's source and destination addresses, ports and a protocol index.
 * Its value equality and hash code cover all five fields. Either address may be null, and equals
 * and hashCode handle null in the same way.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation.perfmon;

import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;

public class SsrcFlowEntry implements Serializable {

    private final IpAddress srcIpAddress;
    private final IpAddress dstIpAddress;
    private final int srcPort;
    private final int dstPort;
    private final int protocolIndex;

    /**
     * No checks are made, so null addresses and any int ports or protocol index are accepted.
     */
    public SsrcFlowEntry(final IpAddress srcIpAddress, final IpAddress dstIpAddress, final int srcPort, final int dstPort, final int protocolIndex) {
        this.srcIpAddress = srcIpAddress;
        this.dstIpAddress = dstIpAddress;
        this.srcPort = srcPort;
        this.dstPort = dstPort;
        this.protocolIndex = protocolIndex;
    }

    public IpAddress getSrcIpAddress() {
        return srcIpAddress;
    }

    public IpAddress getDstIpAddress() {
        return dstIpAddress;
    }

    public int getSrcPort() {
        return srcPort;
    }

    public int getDstPort() {
        return dstPort;
    }

    public int getProtocolIndex() {
        return protocolIndex;
    }

    /**
     * Folds the fields with multiplier 31 in the order dstIpAddress, dstPort, protocolIndex,
     * srcIpAddress, srcPort, and a null address adds 0. With null addresses and zero ints, the
     * result goes 31, 961, 29791, 923521, 28629151. Because the position of each field matters,
     * swapping source and destination normally changes the hash. Overflow wraps as usual for int
     * arithmetic.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.dstIpAddress == null) ? 0 : this.dstIpAddress.hashCode());
        result = prime * result + this.dstPort;
        result = prime * result + this.protocolIndex;
        result = prime * result + ((this.srcIpAddress == null) ? 0 : this.srcIpAddress.hashCode());
        result = prime * result + this.srcPort;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact-class comparison: the class is not final, and an instance of a subclass never
        // equals a plain SsrcFlowEntry, and the reverse holds too.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final SsrcFlowEntry other = (SsrcFlowEntry) obj;
        // Null-safe address comparison: two null addresses match, and null against non-null does
        // not. The checks follow the same field order as hashCode.
        if (this.dstIpAddress == null) {
            if (other.dstIpAddress != null) {
                return false;
            }
        } else if (!this.dstIpAddress.equals(other.dstIpAddress)) {
            return false;
        }
        if (this.dstPort != other.dstPort) {
            return false;
        }
        if (this.protocolIndex != other.protocolIndex) {
            return false;
        }
        if (this.srcIpAddress == null) {
            if (other.srcIpAddress != null) {
                return false;
            }
        } else if (!this.srcIpAddress.equals(other.srcIpAddress)) {
            return false;
        }
        if (this.srcPort != other.srcPort) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "SsrcFlowEntry [srcIpAddress=" + srcIpAddress + ", dstIpAddress=" + dstIpAddress + ", srcPort=" + srcPort + ", dstPort=" + dstPort + ", protocolIndex=" + protocolIndex + "]";
    }
}
