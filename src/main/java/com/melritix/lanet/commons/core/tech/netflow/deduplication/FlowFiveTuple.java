/*
 * Holds the five values that identify a flow as a value object. Equal tuples have equal hash
 * codes, so a tuple can serve as a map or set key. The constructor makes no checks and any field
 * may be null, and a null part matches only null.
 */
package com.melritix.lanet.commons.core.tech.netflow.deduplication;

import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The 5-tuple of a flow: source and destination address and port, and protocol. Any part may be
 * null when the record does not carry it.
 */
@Immutable
public final class FlowFiveTuple {

    private final IpAddress sourceAddress;
    private final IpAddress destinationAddress;
    /**
     * The ports are boxed so that a record without ports can leave them null; no range is checked
     * here.
     */
    private final Integer sourcePort;
    private final Integer destinationPort;
    private final StandardIpProtocol protocol;

    public FlowFiveTuple(IpAddress sourceAddress, IpAddress destinationAddress, Integer sourcePort, Integer destinationPort,
                         StandardIpProtocol protocol) {
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destinationAddress;
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
        this.protocol = protocol;
    }

    public IpAddress getSourceAddress() {
        return sourceAddress;
    }

    public IpAddress getDestinationAddress() {
        return destinationAddress;
    }

    public Integer getSourcePort() {
        return sourcePort;
    }

    public Integer getDestinationPort() {
        return destinationPort;
    }

    public StandardIpProtocol getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        return "FlowFiveTuple [sourceAddress=" + sourceAddress + ", destinationAddress=" + destinationAddress + ", sourcePort=" + sourcePort +
                ", destinationPort=" + destinationPort + ", protocol=" + protocol + "]";
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts the null parts and takes the same five fields as equals, which
        // keeps the two consistent.
        return Objects.hash(sourceAddress, destinationAddress, sourcePort, destinationPort, protocol);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FlowFiveTuple other = (FlowFiveTuple) obj;
        // The protocol is compared by reference with ==, which also matches two nulls; the other
        // parts use Objects.equals, which treats two nulls as equal as well.
        return Objects.equals(sourceAddress, other.sourceAddress) && Objects.equals(destinationAddress, other.destinationAddress)
                && Objects.equals(sourcePort, other.sourcePort) && Objects.equals(destinationPort, other.destinationPort)
                && protocol == other.protocol;
    }
}
