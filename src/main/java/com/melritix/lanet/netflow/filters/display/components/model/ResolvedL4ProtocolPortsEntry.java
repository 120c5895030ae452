/*
 * Wraps a layer-4 protocol port entry that is rebuilt from its protocol, match type and the source
 * and destination port texts. For SOURCE_OR_DESTINATION, the destination ports are merged into the
 * source text before the inner L4ProtocolPortsEntry is created. All getters read that entry, and
 * the two list getters remove repeated port ranges while keeping their order. This class makes no
 * null checks of its own.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.lanet.commons.domain.ip.IpProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class ResolvedL4ProtocolPortsEntry implements ResolvedSourceDestinationMatchingFilter<UnsignedShortRange>, Serializable {

    /**
     * Inner entry that every getter reads; it is created once in the constructor.
     */
    private final L4ProtocolPortsEntry settings;

    private ResolvedL4ProtocolPortsEntry(IpProtocol protocol, SourceDestinationMatchType matchType, String sourcePortsString, String destPortsString) {
        // For SOURCE_OR_DESTINATION, "80" and "443" become "80 443" and "", so both ports are
        // matched through the source list.
        if (matchType == SourceDestinationMatchType.SOURCE_OR_DESTINATION) {
            sourcePortsString = sourcePortsString + " " + destPortsString;
            destPortsString = "";
        }

        // The first argument is always passed as false, whatever the input entry held.
        this.settings = L4ProtocolPortsEntry.newInstance(false, protocol, matchType, sourcePortsString, destPortsString);
    }

    /**
     * Only the entry's protocol, match type and texts are taken, and they are re-parsed through
     * the constructor. A null argument fails here when its getters are called.
     */
    public static ResolvedL4ProtocolPortsEntry newInstance(L4ProtocolPortsEntry l4ProtocolPortsEntry) {
        return new ResolvedL4ProtocolPortsEntry(
                l4ProtocolPortsEntry.getProtocol(),
                l4ProtocolPortsEntry.getMatchType(),
                l4ProtocolPortsEntry.getSourceValuesString(),
                l4ProtocolPortsEntry.getDestinationValuesString()
        );
    }

    public static ResolvedL4ProtocolPortsEntry newInstance(IpProtocol protocol, SourceDestinationMatchType matchType, String sourcePortsString, String destPortsString) {
        return new ResolvedL4ProtocolPortsEntry(protocol, matchType, sourcePortsString, destPortsString);
    }

    public IpProtocol getProtocol() {
        return settings.getProtocol();
    }

    @Override
    public SourceDestinationMatchType getMatchType() {
        return settings.getMatchType();
    }

    @Override
    public List<UnsignedShortRange> getSourceValuesList() {
        // Repeated ranges are removed in first-seen order, so a source text of "80 80 443" gives
        // the ranges for 80 and 443 once each. An empty list is returned unchanged.
        List<UnsignedShortRange> sourceValuesList = settings.getSourceValuesList();
        if (!sourceValuesList.isEmpty()) {
            Set<UnsignedShortRange> sourceValuesSet = new LinkedHashSet<>(sourceValuesList);
            sourceValuesList = new ArrayList<>(sourceValuesSet);
        }
        return sourceValuesList;
    }

    @Override
    public List<UnsignedShortRange> getDestinationValuesList() {
        // Same duplicate removal as the source list, applied to the destination port ranges.
        List<UnsignedShortRange> destinationValuesList = settings.getDestinationValuesList();
        if (!destinationValuesList.isEmpty()) {
            Set<UnsignedShortRange> destinationValuesSet = new LinkedHashSet<>(destinationValuesList);
            destinationValuesList = new ArrayList<>(destinationValuesSet);
        }
        return destinationValuesList;
    }

    @Override
    public String getSourceValuesString() {
        return settings.getSourceValuesString();
    }

    @Override
    public String getDestinationValuesString() {
        return settings.getDestinationValuesString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        final ResolvedL4ProtocolPortsEntry other = (ResolvedL4ProtocolPortsEntry) obj;
        // Uses the deduplicated getters, so "80 80" and "80" compare equal, but "80 443" and "443
        // 80" do not, because order counts.
        return this.getProtocol().equals(other.getProtocol()) &&
                this.getMatchType().equals(other.getMatchType()) &&
                this.getSourceValuesList().equals(other.getSourceValuesList()) &&
                this.getDestinationValuesList().equals(other.getDestinationValuesList());
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // The hash is taken only from the inner entry's own hashCode.
        hash = 97 * hash + (this.settings != null ? this.settings.hashCode() : 0);
        return hash;
    }

}
