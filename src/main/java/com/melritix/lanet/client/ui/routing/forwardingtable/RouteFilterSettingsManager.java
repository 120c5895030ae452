package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.melritix.lanet.commons.core.routing.events.RouteFilterChangeListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;

/**
 * Manages route filter settings and their file.
 */
public interface RouteFilterSettingsManager {

    /**
     * Add route filter change listener.
     * @param l The listener
     */
    void addRouteFilterChangeListener(RouteFilterChangeListener l);

    /**
     * Remove route filter change listener.
     * @param l The listener
     */
    void removeRouteFilterChangeListener(RouteFilterChangeListener l);

    /**
     * Update existing filter settings.
     * @param filterSettings settings to be updated
     */
    void updateFilterSettings(RouteFilterSettings filterSettings);

    /**
     * Return the current filter settings.
     * @return filter settings
     */
    RouteFilterSettings getFilterSettings();

    /**
     * Store filter settings into file.
     * @throws RouteFilterStoreException when the store to file does not work.
     */
    void storeFilterToFile() throws RouteFilterStoreException;
}
