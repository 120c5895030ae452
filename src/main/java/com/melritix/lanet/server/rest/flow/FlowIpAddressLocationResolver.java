/*
 * Contract for collecting and looking up location data for flow IP addresses. Each entry is keyed
 * by an attribute id, an address and whether the address is the source or destination side;
 * addLocation folds a flex data entry and capacity into that key, and the other methods test for,
 * fetch or list entries.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;

import java.util.List;

/**
 * Before each query, the location resolver must have the FlexFlowOptionsManager configured
 */
public interface FlowIpAddressLocationResolver {

    public void setFlowFlowOptionsManager(final FlexFlowOptionsManager flexFlowOptionsManager);

    public void addLocation(final String address, final boolean isSource, final LocationType type, final DirectionalSegmentEndpoints segmentEndpoints,
            final Long upstreamCapacity, final String attributeId, final FlexDataEntry flexDataEntry);

    public boolean hasLocation(final String address, final boolean isSource, final String attributeId);

    public IpEndpointLocationData getLocation(final String address, final boolean isSource, final String attributeId);

    public List<IpEndpointLocationData> getLocations(final String attributeId);
}
