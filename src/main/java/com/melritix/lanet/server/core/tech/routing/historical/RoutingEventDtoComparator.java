/*
 * Orders historical routing events newest first by negating the natural comparison of their event
 * dates, so later dates sort before earlier ones.
 */
package com.melritix.lanet.server.core.tech.routing.historical;

import com.melritix.lanet.commons.remote.dto.routing.HistoricalRoutingEventDto;

import java.util.Comparator;

public class RoutingEventDtoComparator implements Comparator<HistoricalRoutingEventDto> {

    @Override
    public int compare(HistoricalRoutingEventDto o1, HistoricalRoutingEventDto o2) {
        return -1 * o1.getEventDate().compareTo(o2.getEventDate());
    }

}
