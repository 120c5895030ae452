package com.melritix.lanet.client.core.service;

import com.melritix.lanet.client.ui.status.StatusMessageListener;
import com.melritix.lanet.client.ui.status.StatusMessageSource;

/**
 * Contract for publishing a status message together with its source to registered listeners. Null
 * listeners, sources and messages are not allowed.
 */
public interface StatusMessageManager {
    /**
     * Adds a listener to the StatusMessageManager.
     *
     * @param listener The listener, cannot be null.
     */
    void addListener(StatusMessageListener listener);

    /**
     * Removes a listener from the StatusMessageManager.
     *
     * @param listener The listener to remove, cannot be null.
     */
    void removeListener(StatusMessageListener listener);

    /**
     * Updates the status by setting the status message to a new value.
     *
     * @param statusSource  The source of the status. Cannot be null.
     * @param statusMessage The new message, cannot be null.
     */
    void setStatusMessage(StatusMessageSource statusSource, String statusMessage);

}
