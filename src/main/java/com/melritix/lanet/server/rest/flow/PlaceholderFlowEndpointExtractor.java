/*
 * Stands in for FlowEndpointExtractor where no endpoint lookup is wanted: it reports that no flow
 * entry has a source or destination endpoint, returns null for both getters, and ignores the
 * options manager it is given.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.server.core.topologymanager.TopologyFlowEndpointModel;

public class PlaceholderFlowEndpointExtractor implements FlowEndpointExtractor {

    @Override
    public void setFlowFlowOptionsManager(FlexFlowOptionsManager flexFlowOptionsManager) {
    }

    @Override
    public boolean hasSourceEndpoint(FlexDataEntry flexDataEntry) {
        // Always false, so callers that check before calling getSourceEndpoint never reach the
        // null result.
        return false;
    }

    @Override
    public TopologyFlowEndpointModel getSourceEndpoint(String associatedElementId, FlexDataEntry flexDataEntry) {
        return null;
    }

    @Override
    public boolean hasDestinationEndpoint(FlexDataEntry flexDataEntry) {
        return false;
    }

    @Override
    public TopologyFlowEndpointModel getDestinationEndpoint(String associatedElementId, FlexDataEntry flexDataEntry) {
        return null;
    }
}
