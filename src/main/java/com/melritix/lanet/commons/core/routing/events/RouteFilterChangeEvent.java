package com.melritix.lanet.commons.core.routing.events;

import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;

import java.util.EventObject;

/**
 * An event representing a change in route filter.
 */
public class RouteFilterChangeEvent extends EventObject {
    /**
     * The new filter settings.
     */
    private final RouteFilterSettings filterSettings;

    /**
     * Creates a new instance.
     *
     * @param source the source of the event
     * @param filterSettings the new filter settings
     */
    public RouteFilterChangeEvent(Object source, RouteFilterSettings filterSettings) {
        // EventObject already rejects a null source with IllegalArgumentException, so both
        // arguments fail the same way.
        super(source);
        // Rejecting null here lets getFilterSettings promise a non-null result.
        if  (filterSettings == null) {
            throw new IllegalArgumentException("filterSettings is null");
        }
        this.filterSettings = filterSettings;
    }

    /**
     * Returns the new filter settings.
     *
     * @return the new filter settings, never null
     */
    public RouteFilterSettings getFilterSettings() {
        return filterSettings;
    }
}
