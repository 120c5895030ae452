package com.melritix.lanet.commons.core.lan;

import com.melritix.lanet.common.domain.device.DeviceSerial;

/**
 * Handles the lan detailed polling jobs.
 *
 */
public interface LanDetailedPollingManager {

    /**
     * Stops the polling of the QoS threshold data for the given node.
     */
    void stopPolling(DeviceSerial deviceSerial, LanDetailedPollingManagerListener lanDetailedPollingListener);

    /**
     * Starts the polling of the QoS threshold data on the given node and binds the given listener to it.
     */
    void startPolling(DeviceSerial deviceSerial, LanDetailedPollingManagerListener lanDetailedPollingListener);
}
