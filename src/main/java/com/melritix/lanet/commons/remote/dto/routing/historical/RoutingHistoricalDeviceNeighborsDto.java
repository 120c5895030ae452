/*
 * Serializable bundle of one device's routing neighbors together with its historical EIGRP, OSPF
 * and IS-IS events, set once through the constructor and read through getters.
 */
package com.melritix.lanet.commons.remote.dto.routing.historical;

import com.melritix.lanet.commons.remote.dto.routing.HistoricalRoutingEventDto;
import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;

import java.io.Serializable;
import java.util.List;

public class RoutingHistoricalDeviceNeighborsDto implements Serializable {

    private final List<RoutingNeighborDto> routingNeighbors;

    /**
     * Each event list is tied to one protocol only by the constructor argument position it arrived
     * in.
     */
    private final List<HistoricalRoutingEventDto> eigrpEvents;

    private final List<HistoricalRoutingEventDto> ospfEvents;

    private final List<HistoricalRoutingEventDto> isisEvents;

    /**
     * No null checks or copies are made. The four lists are kept by reference, so the getters
     * return the caller's own lists and later changes to them show through.
     */
    public RoutingHistoricalDeviceNeighborsDto(final List<RoutingNeighborDto> rougingNeighbors,
                                               final List<HistoricalRoutingEventDto> eigrpEvents,
                                               final List<HistoricalRoutingEventDto> ospfEvents,
                                               final List<HistoricalRoutingEventDto> isisEvents) {

        this.routingNeighbors = rougingNeighbors;
        this.eigrpEvents = eigrpEvents;
        this.ospfEvents = ospfEvents;
        this.isisEvents = isisEvents;
    }

    public List<RoutingNeighborDto> getNeighbors() {
        return this.routingNeighbors;
    }

    public List<HistoricalRoutingEventDto> getEIGRPEvents() {
        return this.eigrpEvents;
    }

    public List<HistoricalRoutingEventDto> getOSPFEvents() {
        return this.ospfEvents;
    }

    public List<HistoricalRoutingEventDto> getISISEvents() {
        return this.isisEvents;
    }
}
