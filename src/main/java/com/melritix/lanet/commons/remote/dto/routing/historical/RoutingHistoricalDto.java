/*
 * Wraps a list of per-device historical neighbor bundles so it can be passed on as a
 * RoutingResult. The list is kept by reference, with no null check or copy.
 */
package com.melritix.lanet.commons.remote.dto.routing.historical;

import com.melritix.lanet.commons.remote.request.RoutingResult;

import java.util.List;

public class RoutingHistoricalDto implements RoutingResult {

    private final List<RoutingHistoricalDeviceNeighborsDto> deviceNeighborDtos;

    public RoutingHistoricalDto(final List<RoutingHistoricalDeviceNeighborsDto> deviceNeighborDtos) {
        this.deviceNeighborDtos = deviceNeighborDtos;
    }

    public List<RoutingHistoricalDeviceNeighborsDto> getResults() {
        return this.deviceNeighborDtos;
    }

}
