/*
 * Immutable, serializable outcome of filtering forwarding-table entries by routing protocol, in
 * one of two forms. The success constructor stores the entries, grouped under keys pairing a
 * string with a protocol, along with a default next hop and its interface name, neither of which
 * is null-checked. The error constructor stores only a message and leaves the other three fields
 * null. Callers should test isErrored before reading the map, because in the error form
 * getForwardingTableEntries returns null.
 */
package com.melritix.lanet.commons.remote.dto.routing;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.routing.forwardingtable.FullForwardingTableEntry;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RoutingProtocolFilteredResults implements Serializable {

    /**
     * Stored by reference, with neither the map nor its lists copied, so later changes made by the
     * caller show through the getter.
     */
    private final Map<Pair<String, RoutingProtocol>, List<FullForwardingTableEntry>> forwardingTableEntries;

    private final String defaultNextHopInterfaceName;

    private final Ipv4Address defaultNextHop;

    private final String errorString;

    public RoutingProtocolFilteredResults(
            final Map<Pair<String, RoutingProtocol>, List<FullForwardingTableEntry>> forwardingTableEntries,
            final String defaultNextHopInterfaceName,
            final Ipv4Address defaultNextHop) {
        if (forwardingTableEntries == null) {
            throw new IllegalArgumentException("forwardingTableEntries is null");
        }
        this.forwardingTableEntries = forwardingTableEntries;
        this.defaultNextHopInterfaceName = defaultNextHopInterfaceName;
        this.defaultNextHop = defaultNextHop;
        // A null errorString is what marks this instance as a success result for isErrored.
        errorString = null;
    }

    public RoutingProtocolFilteredResults(final String errorString) {
        if (errorString == null) {
            throw new IllegalArgumentException("errorString is null");
        }
        forwardingTableEntries = null;
        defaultNextHopInterfaceName = null;
        defaultNextHop = null;
        this.errorString = errorString;
    }

    public Map<Pair<String, RoutingProtocol>, List<FullForwardingTableEntry>> getForwardingTableEntries() {
        return forwardingTableEntries;
    }

    public String getDefaultNextHopInterfaceName() {
        return defaultNextHopInterfaceName;
    }

    public Ipv4Address getDefaultNextHop() {
        return defaultNextHop;
    }

    public boolean isErrored() {
        // True only for instances built by the error constructor, since that one rejects a null
        // message and the other sets it to null.
        return errorString != null;
    }

    public String getErrorString() {
        return errorString;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof RoutingProtocolFilteredResults)) {
            return false;
        }

        final RoutingProtocolFilteredResults other = (RoutingProtocolFilteredResults) obj;

        return Objects.equals(this.forwardingTableEntries, other.forwardingTableEntries) &&
                Objects.equals(this.defaultNextHopInterfaceName, other.defaultNextHopInterfaceName) &&
                Objects.equals(this.defaultNextHop, other.defaultNextHop) &&
                Objects.equals(this.errorString, other.errorString);
    }

    @Override
    public int hashCode() {
        // XORs the same four fields equals compares, with each null hashing to 0. An error result
        // therefore hashes to its message's hash alone: for example, "x" gives 120.
        return Objects.hashCode(forwardingTableEntries) ^
                Objects.hashCode(defaultNextHopInterfaceName) ^
                Objects.hashCode(defaultNextHop) ^
                Objects.hashCode(errorString);
    }
}
