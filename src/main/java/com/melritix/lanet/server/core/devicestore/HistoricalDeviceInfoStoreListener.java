/*
 * Callback interface for code that needs to react after historical device data is stored. It
 * receives the stored-data event together with the matching state-change event.
 */
package com.melritix.lanet.server.core.devicestore;

import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangedEvent;

public interface HistoricalDeviceInfoStoreListener {

    /**
     * Called when historical device info was stored.
     */
    void historicalDataStored(HistoricalDataStoredEvent historicalDataStoredEvent, HistoricalDeviceInfoStateChangedEvent stateChangedEvent);
}
