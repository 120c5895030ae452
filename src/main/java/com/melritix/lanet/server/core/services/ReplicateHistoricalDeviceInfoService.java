package com.melritix.lanet.server.core.services;

import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.remote.dto.state.HistoricalDeviceInfoStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateHistoricalDeviceInfoListener;

/**
 * Replicate historical device info service interface for storing and retrieving
 * historical device information that's not time sensitive
 */
public interface ReplicateHistoricalDeviceInfoService extends HistoricalDeviceInfoService {
	/**
	 * gets the current state
	 * 
	 * @return current state
	 */
	HistoricalDeviceInfoStateDto getState();

	/**
	 * fire up current state of all devices
	 */
	void fireState();

	/**
	 * adds a replicate historical device info listener
	 * 
	 * @param listener
	 *            replicate historical device info listener
	 */
	void addReplicateListener(ReplicateHistoricalDeviceInfoListener listener);

	/**
	 * removes a replicate historical device info listener
	 * 
	 * @param listener
	 *            replicate historical device info listener to remove
	 */
	void removeReplicateListener(ReplicateHistoricalDeviceInfoListener listener);
}
