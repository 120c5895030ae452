/*
 * Holds one tunnel record as five final values: a local system IPv4 address and color, a remote
 * system IPv4 address and color, and a protocol value. They are set once in the constructor and
 * read back through plain getters. Equality, hashing and text form each use all five values, so
 * two instances with matching components compare equal.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The jcip annotation only documents that instances never change and does not enforce it, so any
 * new field should also be final and set in the constructor.
 */
@Immutable
public final class TunnelTlocTable {

    private final Ipv4Address localSystemIpAddress;
    private final UnsignedInteger localColor;

    private final Ipv4Address remoteSystemIpAddress;
    private final UnsignedInteger remoteColor;

    private final UnsignedInteger protocol;

    public TunnelTlocTable(Ipv4Address localSystemIpAddress,
                           UnsignedInteger localColor,
                           Ipv4Address remoteSystemIpAddress,
                           UnsignedInteger remoteColor,
                           UnsignedInteger protocol) {
        // Checks all five arguments in a single call before any field is assigned.
        ValidationUtils.checkAllNull(localSystemIpAddress, localColor, remoteSystemIpAddress, remoteColor, protocol);
        this.localSystemIpAddress = localSystemIpAddress;
        this.localColor = localColor;
        this.remoteSystemIpAddress = remoteSystemIpAddress;
        this.remoteColor = remoteColor;
        this.protocol = protocol;
    }

    public Ipv4Address getLocalSystemIpAddress() {
        return localSystemIpAddress;
    }

    public UnsignedInteger getLocalColor() {
        return localColor;
    }

    public Ipv4Address getRemoteSystemIpAddress() {
        return remoteSystemIpAddress;
    }

    public UnsignedInteger getRemoteColor() {
        return remoteColor;
    }

    public UnsignedInteger getProtocol() {
        return protocol;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the class is final, this getClass comparison accepts exactly the objects an
        // instanceof check would; a null argument fails here.
        if (o == null || getClass() != o.getClass()) return false;
        TunnelTlocTable that = (TunnelTlocTable) o;
        // Compares the same five fields that hashCode hashes, keeping the two consistent; a field
        // added to one must be added to the other.
        return Objects.equals(localSystemIpAddress, that.localSystemIpAddress) && Objects.equals(localColor, that.localColor) && Objects.equals(remoteSystemIpAddress, that.remoteSystemIpAddress) && Objects.equals(remoteColor, that.remoteColor) && Objects.equals(protocol, that.protocol);
    }

    @Override
    public int hashCode() {
        return Objects.hash(localSystemIpAddress, localColor, remoteSystemIpAddress, remoteColor, protocol);
    }

    @Override
    public String toString() {
        return "TunnelTlocTable{" +
                "localSystemIpAddress=" + localSystemIpAddress +
                ", localColor=" + localColor +
                ", remoteSystemIpAddress=" + remoteSystemIpAddress +
                ", remoteColor=" + remoteColor +
                ", protocol=" + protocol +
                '}';
    }
}
