/*
 * Holds, in final fields, where one IP endpoint of a flow sits: its address, whether it is the
 * source, its location type, its directional segment endpoints and its aggregated segment data.
 * equals and hashCode cover all five fields. equalsIgnoreData matches two endpoints on everything
 * except the aggregated data.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

public class IpEndpointLocationData {
    private final String address;
    private final boolean isSource;
    private final LocationType type;
    private final DirectionalSegmentEndpoints segmentsEndpoints;
    private final AggregatedSegmentData aggregatedSegmentData;

    /**
     * Rejects null for every object argument; isSource is a primitive and needs no check.
     */
    public IpEndpointLocationData(String address, boolean isSource, LocationType type, DirectionalSegmentEndpoints segmentsEndpoints, AggregatedSegmentData aggregatedSegmentData) {
        ValidationUtils.checkNull(address);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(segmentsEndpoints);
        ValidationUtils.checkNull(aggregatedSegmentData);

        this.address = address;
        this.isSource = isSource;
        this.type = type;
        this.segmentsEndpoints = segmentsEndpoints;
        this.aggregatedSegmentData = aggregatedSegmentData;
    }

    public String getAddress() {
        return this.address;
    }

    public boolean isSource() {
        return this.isSource;
    }

    public LocationType getType() {
        return this.type;
    }

    public DirectionalSegmentEndpoints getSegmentEndpoints() {
        return this.segmentsEndpoints;
    }

    public AggregatedSegmentData getAggregatedSegmentData() {
        return this.aggregatedSegmentData;
    }

    /**
     * Uses the 7/79 accumulation over all five fields, in the same order as equals, so equal
     * objects hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.address);
        hash = 79 * hash + (this.isSource ? 1 : 0);
        hash = 79 * hash + Objects.hashCode(this.type);
        hash = 79 * hash + Objects.hashCode(this.segmentsEndpoints);
        hash = 79 * hash + Objects.hashCode(this.aggregatedSegmentData);
        return hash;
    }

    /**
     * Compares with getClass rather than instanceof, so a subclass instance never equals a base
     * instance; the enum type is compared by identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final IpEndpointLocationData other = (IpEndpointLocationData) obj;
        if (!Objects.equals(this.address, other.address)) {
            return false;
        }
        if (this.isSource != other.isSource) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }
        if (!Objects.equals(this.segmentsEndpoints, other.segmentsEndpoints)) {
            return false;
        }
        if (!Objects.equals(this.aggregatedSegmentData, other.aggregatedSegmentData)) {
            return false;
        }
        return true;
    }

    /**
     * Runs the same checks as equals but skips aggregatedSegmentData. Two objects can match here
     * yet have different hashCode values, so this test does not fit lookups in hashed collections.
     */
    public boolean equalsIgnoreData(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final IpEndpointLocationData other = (IpEndpointLocationData) obj;
        if (!Objects.equals(this.address, other.address)) {
            return false;
        }
        if (this.isSource != other.isSource) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }
        if (!Objects.equals(this.segmentsEndpoints, other.segmentsEndpoints)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[address=" + getAddress() + ", isSource=" + isSource() + ", type=" + getType() + ", segmentsEndpoints=" + getSegmentEndpoints() + ", aggregatedSegmentData=" + getAggregatedSegmentData() + "]";
    }

}
