package com.melritix.lanet.commons.nbar.custom;

import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * One port that NBAR saw traffic on without classifying it: the layer-4 protocol, the port and
 * the number of packets counted on it since unclassified-port debugging started.
 */
@Immutable
public final class UnknownPortInfo implements Serializable {

    private final StandardIpProtocol l4Protocol;
    private final int portNumber;
    private final long packetCount;

    public UnknownPortInfo(StandardIpProtocol l4Protocol, int portNumber, long packetCount) {
        if (l4Protocol == null) {
            throw new IllegalArgumentException("l4Protocol is null");
        }
        this.l4Protocol = l4Protocol;
        this.portNumber = portNumber;
        this.packetCount = packetCount;
    }

    public StandardIpProtocol getL4Protocol() {
        return l4Protocol;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public long getPacketCount() {
        return packetCount;
    }

    @Override
    public String toString() {
        return "UnknownPortInfo[l4Protocol=" + l4Protocol + ",portNumber=" + portNumber + ",packetCount=" + packetCount + "]";
    }
}
