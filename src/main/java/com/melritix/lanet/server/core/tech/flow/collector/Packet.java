/*
 * Immutable record of one received datagram: the sender's IPv4 address, the source and destination
 * ports, and the payload bytes, as consumed by ExtractPacket.
 */
package com.melritix.lanet.server.core.tech.flow.collector;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import net.jcip.annotations.Immutable;

@Immutable
public final class Packet {

    private final Ipv4Address sourceAddress;
    private final int sourcePort;
    private final int destPort;
    private final ImmutableByteBuffer payload;

    /**
     * The address and payload go through checkNull, while the ports are stored as given with no
     * range check.
     */
    public Packet(Ipv4Address sourceAddress, int sourcePort, int destPort, ImmutableByteBuffer payload) {
        ValidationUtils.checkNull(sourceAddress);
        ValidationUtils.checkNull(payload);

        this.sourceAddress = sourceAddress;
        this.sourcePort = sourcePort;
        this.destPort = destPort;
        this.payload = payload;
    }

    public Ipv4Address getSourceAddress() {
        return sourceAddress;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public int getDestPort() {
        return destPort;
    }

    /**
     * Returns the same buffer instance that was passed to the constructor.
     */
    public ImmutableByteBuffer getPayload() {
        return payload;
    }

}
