package com.melritix.lanet.commons.core.routing.events;

import java.util.EventListener;

/**
 * Listener on Filter Settings changes.
 */
public interface RouteFilterChangeListener extends EventListener {

    /**
     * Called to notify Listeners that the Filter Settings has changed.
     *
     * @param event a {@code RouteFilterChangeEvent} representing the
     *        state change.
     */
    void routeFilterChanged(RouteFilterChangeEvent event);
}
