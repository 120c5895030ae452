/*
 * Extends HistoricalDeviceInfoListener with stateFired, which passes a
 * HistoricalDeviceInfoStateDto to the implementer; the inherited methods are left as they are.
 */
package com.melritix.lanet.commons.remote.listener;

import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoListener;
import com.melritix.lanet.commons.remote.dto.state.HistoricalDeviceInfoStateDto;

public interface ReplicateHistoricalDeviceInfoListener extends HistoricalDeviceInfoListener {

    void stateFired(HistoricalDeviceInfoStateDto replicationState);
}
