/*
 * Carries the same kind of per-device historical neighbor list as a NodeResult, keeping the given
 * list by reference with no null check or copy.
 */
package com.melritix.lanet.commons.remote.dto.routing.historical;

import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;

import java.util.List;

public class RoutingNodeResult implements NodeResult {

    private final List<RoutingHistoricalDeviceNeighborsDto> nodeResult;

    public RoutingNodeResult(final List<RoutingHistoricalDeviceNeighborsDto> nodeResult) {
        this.nodeResult = nodeResult;
    }

    public List<RoutingHistoricalDeviceNeighborsDto> getNodeResult() {
        return this.nodeResult;
    }

}
