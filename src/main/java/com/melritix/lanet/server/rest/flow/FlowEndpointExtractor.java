/*
 * Declares how the source and destination endpoints of a flex data entry are found: a has-check
 * and a getter for each side, with the getter taking an address and returning a topology endpoint
 * model, plus a setter for the options manager the lookups use.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.server.core.topologymanager.TopologyFlowEndpointModel;

public interface FlowEndpointExtractor {

    public void setFlowFlowOptionsManager(final FlexFlowOptionsManager flexFlowOptionsManager);

    public boolean hasSourceEndpoint(final FlexDataEntry flexDataEntry);

    public TopologyFlowEndpointModel getSourceEndpoint(final String address, final FlexDataEntry flexDataEntry);

    public boolean hasDestinationEndpoint(final FlexDataEntry flexDataEntry);

    public TopologyFlowEndpointModel getDestinationEndpoint(final String address, final FlexDataEntry flexDataEntry);
}
