/*
 * Stands in for FlowIpAddressLocationResolver without keeping any state: addLocation and
 * setFlowFlowOptionsManager discard their arguments. As a result, hasLocation is always false,
 * getLocation is always null, and getLocations is always an empty list.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;

import java.util.Collections;
import java.util.List;

public class PlaceholderFlowIpAddressLocationResolver implements FlowIpAddressLocationResolver {

    @Override
    public void setFlowFlowOptionsManager(FlexFlowOptionsManager flexFlowOptionsManager) {

    }

    @Override
    public void addLocation(String address, boolean isSource, LocationType type, DirectionalSegmentEndpoints segmentsEndpoints, Long capacity,
                            String attributeId, FlexDataEntry flexDataEntry) {

    }

    @Override
    public boolean hasLocation(String address, boolean isSource, String attributeId) {
        return false;
    }

    @Override
    public IpEndpointLocationData getLocation(String address, boolean isSource, String attributeId) {
        return null;
    }

    @Override
    public List<IpEndpointLocationData> getLocations(String attributeId) {
        // Returns the shared immutable empty list, so a caller must not try to add to the result.
        return Collections.emptyList();
    }
}
