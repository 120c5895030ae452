/*
 * Immutable matching criteria for a classic custom application: IP address ranges, a port map and
 * NBAR ids, at least one of which must be present. The constructor drops null elements and rejects
 * a combination where every criterion is absent. It stores the ranges and ids as immutable copies,
 * together with an IpAddressSet built from the same ranges. Each with-method replaces one
 * criterion by running the full constructor again, so its checks apply every time.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpAddressSet;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

@Immutable
public final class CustomApplicationClassicDefinition implements Serializable {

    private final ImmutableList<IpAddressRange> ipAddressRanges;
    private final IpAddressSet ipAddressSet;
    private final PortMap portMap;
    private final Set<Long> nbarIds;

    public CustomApplicationClassicDefinition(List<IpAddressRange> ipAddressRanges, PortMap portMap, Set<Long> nbarIds) {
        if (ipAddressRanges != null) {
            // Null entries are removed first, so a list like [null] counts as empty in the check
            // below.
            ipAddressRanges = ipAddressRanges.stream().filter(Objects::nonNull).collect(Collectors.toList());
        }
        if (nbarIds != null) {
            nbarIds = nbarIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        }

        // Example: ranges [null], portMap null and nbarIds empty are all absent, so this throws;
        // any non-null port map counts as present, since only null is tested.
        if ((ipAddressRanges == null || ipAddressRanges.isEmpty()) && portMap == null && (nbarIds == null || nbarIds.isEmpty())) {
            throw new IllegalArgumentException("IpAddressRanges, Port/protocol and NBAR IDs cannot be all null or empty");
        }

        this.ipAddressRanges = ipAddressRanges != null ? CollectionUtils.toImmutableList(ipAddressRanges) : CollectionUtils.emptyImmutableList();
        // Built from the stored immutable list, so it reflects the same ranges getIpAddressRanges
        // returns; a non-null but empty list still goes through the IpAddressSet constructor.
        this.ipAddressSet = ipAddressRanges != null ? new IpAddressSet(this.ipAddressRanges) : IpAddressSet.empty();
        // Kept as given; null means no port criterion.
        this.portMap = portMap;
        this.nbarIds = nbarIds != null ? CollectionUtils.toImmutableSet(nbarIds) : CollectionUtils.emptyImmutableSet();
    }

    /**
     * Single-criterion shorthands; each throws if its one argument is null or empty.
     */
    public CustomApplicationClassicDefinition(List<IpAddressRange> ipAddressRanges) {
        this(ipAddressRanges, null, null);
    }

    public CustomApplicationClassicDefinition(PortMap portMap) {
        this(null, portMap, null);
    }

    public CustomApplicationClassicDefinition(Set<Long> nbarIds) {
        this(null, null, nbarIds);
    }

    public List<IpAddressRange> getIpAddressRanges() {
        return this.ipAddressRanges;
    }

    public IpAddressSet getIpAddressSet() {
        return this.ipAddressSet;
    }

    public PortMap getPortMap() {
        return this.portMap;
    }

    public Set<Long> getNbarIds() {
        return this.nbarIds;
    }

    public CustomApplicationClassicDefinition withIpAddressRanges(List<IpAddressRange> ipAddressRanges) {
        // Removing the last remaining criterion throws, e.g. withPortMap(null) on a definition
        // holding only a port map raises IllegalArgumentException.
        return new CustomApplicationClassicDefinition(ipAddressRanges, this.portMap, this.nbarIds);
    }

    public CustomApplicationClassicDefinition withPortMap(PortMap portMap) {
        return new CustomApplicationClassicDefinition(this.ipAddressRanges, portMap, this.nbarIds);
    }

    public CustomApplicationClassicDefinition withNbarIds(Set<Long> nbarIds) {
        return new CustomApplicationClassicDefinition(this.ipAddressRanges, this.portMap, nbarIds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        CustomApplicationClassicDefinition that = (CustomApplicationClassicDefinition) o;
        // ipAddressSet is derived from ipAddressRanges but is compared as well; hashCode uses the
        // same four fields.
        return Objects.equals(this.ipAddressRanges, that.ipAddressRanges) &&
                Objects.equals(this.ipAddressSet, that.ipAddressSet) &&
                Objects.equals(this.portMap, that.portMap) &&
                Objects.equals(this.nbarIds, that.nbarIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.ipAddressRanges, this.ipAddressSet, this.portMap, this.nbarIds);
    }

    @Override
    public String toString() {
        return "CustomApplication{" +
                ", ipAddressRanges=" + this.ipAddressRanges +
                ", ipAddressSet=" + this.ipAddressSet +
                ", portMap=" + this.portMap +
                ", nbarId=" + this.nbarIds +
                '}';
    }

}
