package com.melritix.lanet.server.core.tech.routing.historical;

import com.melritix.lanet.commons.remote.dto.routing.RoutingNeighborDto;

import java.util.Comparator;

/**
 * Newest neighbour time first, like {@link RoutingEventDtoComparator} for events, so that
 * truncating a merged list keeps the most recent neighbours.
 */
public class RoutingNeighborDtoComparator implements Comparator<RoutingNeighborDto> {

    @Override
    public int compare(RoutingNeighborDto o1, RoutingNeighborDto o2) {
        return Long.compare(o2.getTime(), o1.getTime());
    }

}
