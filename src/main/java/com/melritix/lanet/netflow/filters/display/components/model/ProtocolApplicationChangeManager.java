/*
 * Keeps a list of protocol/application listeners and broadcasts changes to them. Each fire method
 * validates its arguments on the calling thread and then queues delivery on the Swing event thread
 * with invokeLater. Inside the queued task, listeners are called in registration order. An
 * exception from one listener is logged and does not stop the others from being called.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProtocolApplicationChangeManager implements Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * CopyOnWriteArrayList lets a listener add or remove listeners during a callback without
     * breaking the loop; each loop sees the list as it was when that loop started.
     */
    private final List<ProtocolApplicationChangeListener> listeners = new CopyOnWriteArrayList<>();

    private ProtocolApplicationChangeManager() {
        super();
    }

    public static ProtocolApplicationChangeManager newInstance() {
        return new ProtocolApplicationChangeManager();
    }

    public void addListener(ProtocolApplicationChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // Duplicates are not rejected, so a listener added twice is called twice per event.
        this.listeners.add(listener);
    }

    public void removeListener(ProtocolApplicationChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // Removes only the first matching registration.
        this.listeners.remove(listener);
    }

    public void fireSelectedSettingsChanged(final String selectedProtocolApplication, final List<String> sortedProtocolNameList) {
        // The selection must be neither null nor empty, but the name list may be null in this
        // event, unlike in the two name-list events.
        if (selectedProtocolApplication == null) {
            throw new IllegalArgumentException("selectedProtocolApplication is null");
        } else if ("".equals(selectedProtocolApplication)) {
            throw new IllegalArgumentException("selectedProtocolApplication is a blank string");
        }
        // The listener list is read when the task runs, not when fire is called, so listeners
        // registered between the two still receive the event.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (ProtocolApplicationChangeListener listener : listeners) {
                    try {
                        listener.selectedSettingsChanged(selectedProtocolApplication, sortedProtocolNameList);
                    } catch (Exception e) {
                        LOGGER.error("exception in netflow filter listener", e);
                    }
                }
            }
        });
    }

    public void fireProtocolApplicationNameListChanged(final String selectedProtocolApplication, final List<String> sortedProtocolApplicationNameList) {
        // Only the list is required here; the selection may be null or empty.
        if (sortedProtocolApplicationNameList == null) {
            throw new IllegalArgumentException("sortedProtocolApplicationNameList is null");
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (ProtocolApplicationChangeListener listener : listeners) {
                    try {
                        listener.nameListChanged(selectedProtocolApplication, sortedProtocolApplicationNameList);
                    } catch (Exception e) {
                        LOGGER.error("exception in netflow filter listener", e);
                    }
                }
            }
        });
    }

    /**
     * A variant with no selection; it calls the one-argument nameListChanged on each listener.
     */
    public void fireProtocolApplicationNameListChanged(final List<String> sortedProtocolApplicationNameList) {
        if (sortedProtocolApplicationNameList == null) {
            throw new IllegalArgumentException("sortedProtocolApplicationNameList is null");
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (ProtocolApplicationChangeListener listener : listeners) {
                    try {
                        listener.nameListChanged(sortedProtocolApplicationNameList);
                    } catch (Exception e) {
                        LOGGER.error("exception in netflow filter listener", e);
                    }
                }
            }
        });
    }

}
