/*
 * Callback that the service both implements and re-dispatches to its own subscribers.
 */
package com.melritix.lanet.commons.core.devicestore;

public interface HistoricalDeviceInfoListener {
    public void stateChanged(HistoricalDeviceInfoStateChangedEvent event);
}
