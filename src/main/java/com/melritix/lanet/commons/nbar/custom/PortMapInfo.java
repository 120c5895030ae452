/*
 * Holds one NBAR protocol's port mapping on one layer-4 protocol as an immutable value. The
 * constructor rejects null name, protocol and port list, and stores the ports through
 * CollectionUtils.toImmutableList, so getPorts hands that stored list out directly. Equality and
 * hash cover all four fields. getPortsString renders each PortRange through its own toString,
 * joined by commas.
 */
package com.melritix.lanet.commons.nbar.custom;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * The ports one NBAR protocol is mapped to on one layer-4 protocol, and whether that mapping was
 * remapped from the protocol's defaults.
 */
@Immutable
public final class PortMapInfo implements Serializable {

    private final String protocolName;
    private final StandardIpProtocol l4protocol;
    private final List<PortRange> ports;
    private final boolean remapped;

    public PortMapInfo(String protocolName, StandardIpProtocol l4protocol, List<PortRange> ports, boolean remapped) {
        if (protocolName == null) {
            throw new IllegalArgumentException("protocolName is null");
        }
        if (l4protocol == null) {
            throw new IllegalArgumentException("l4protocol is null");
        }
        if (ports == null) {
            throw new IllegalArgumentException("ports is null");
        }
        this.protocolName = protocolName;
        this.l4protocol = l4protocol;
        // The ports are kept in the caller's order, which equals, hashCode and getPortsString all
        // depend on.
        this.ports = CollectionUtils.toImmutableList(ports);
        this.remapped = remapped;
    }

    public String getProtocolName() {
        return protocolName;
    }

    public StandardIpProtocol getL4protocol() {
        return l4protocol;
    }

    public List<PortRange> getPorts() {
        return ports;
    }

    public boolean isRemapped() {
        return remapped;
    }

    /**
     * The ports for display, e.g. "80, 8080, 9000-9010".
     */
    public String getPortsString() {
        // An empty port list gives an empty string; a single port shows without a dash because
        // PortRange prints a negative end port as the start alone.
        return ports.stream().map(PortRange::toString).collect(Collectors.joining(", "));
    }

    @Override
    public String toString() {
        return "PortMapInfo[protocolName=" + protocolName + ",l4protocol=" + l4protocol + ",ports=" + ports
                + ",remapped=" + remapped + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PortMapInfo)) {
            return false;
        }
        PortMapInfo other = (PortMapInfo) o;
        // protocolName can be dereferenced directly because the constructor forbids null, and
        // l4protocol is compared by reference since StandardIpProtocol is used as an enum (TCP,
        // UDP, valueOf).
        return protocolName.equals(other.protocolName) && l4protocol == other.l4protocol
                && ports.equals(other.ports) && remapped == other.remapped;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances hash alike.
        return Objects.hash(protocolName, l4protocol, ports, remapped);
    }
}
