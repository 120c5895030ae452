/*
 * Holds the current route filter settings and hands them out by reference. It loads them at
 * construction from RouteFilter.xml in the application data directory. updateFilterSettings
 * replaces them and notifies registered listeners later on the Swing event thread.
 * storeFilterToFile writes whatever is current back to the same file.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.melritix.lanet.commons.core.routing.events.RouteFilterChangeEvent;
import com.melritix.lanet.commons.core.routing.events.RouteFilterChangeListener;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;
import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages route filter settings and their file.
 */
public class RouteFilterSettingsManagerImpl implements RouteFilterSettingsManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private final File routeFilterFile;
    private RouteFilterSettings filterSettings;
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Init a new route filter settings manager.
     * @param fileLocations file locations instance
     */
    public RouteFilterSettingsManagerImpl(FileLocations fileLocations) {
        if (fileLocations == null) {
            throw new IllegalArgumentException("fileLocations is null");
        }
        routeFilterFile = new File(fileLocations.getAppDataDir(), "RouteFilter.xml");
        // The loader returns defaults for a missing or unreadable file, and updateFilterSettings
        // rejects null, so the field stays non-null.
        filterSettings = RouteFilterSettingsIo.loadRouteFilter(routeFilterFile);
    }

    @Override
    public void addRouteFilterChangeListener(RouteFilterChangeListener l) {
        listenerList.add(RouteFilterChangeListener.class, l);
    }

    @Override
    public void removeRouteFilterChangeListener(RouteFilterChangeListener l) {
        listenerList.remove(RouteFilterChangeListener.class, l);
    }

    @Override
    public void updateFilterSettings(RouteFilterSettings filterSettings) {
        if (filterSettings == null) {
            throw new IllegalArgumentException("filterSettings is null");
        }
        this.filterSettings = filterSettings;
        fireFilterChangedEvent();
    }

    @Override
    public RouteFilterSettings getFilterSettings() {
        return filterSettings;
    }

    private void fireFilterChangedEvent() {
        // The event is built now, so it carries this update's settings even if another update
        // replaces the field before the listeners run.
        final RouteFilterChangeEvent event = new RouteFilterChangeEvent(this, filterSettings);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The list is read when the task runs, so listeners added or removed in the
                // meantime count at that moment. Entries alternate between class and listener,
                // hence the step of 2.
                Object[] listeners = listenerList.getListenerList();
                final RouteFilterChangeEvent finalEvent = event;

                // Process the listeners last to first, notifying
                // those that are interested in this event
                for (int i = listeners.length - 2; i >= 0; i -= 2) {
                    if (listeners[i] == RouteFilterChangeListener.class) {
                        try {
                            ((RouteFilterChangeListener) listeners[i + 1]).routeFilterChanged(finalEvent);
                        }
                        catch (Exception ex) {
                            // A listener that throws is logged, and the remaining listeners are
                            // still notified.
                            LOGGER.error("Exception while sending route filter change event", ex);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void storeFilterToFile() throws RouteFilterStoreException {
        // Writes only the settings held here; edits still sitting in a panel and not yet sent are
        // not included.
        RouteFilterSettingsIo.storeRouteFilter(filterSettings, routeFilterFile);
    }
}
