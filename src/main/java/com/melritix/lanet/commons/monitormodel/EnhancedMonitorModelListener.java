package com.melritix.lanet.commons.monitormodel;

import com.melritix.lanet.common.domain.device.DeviceSerial;

/**
 * An enhanced refinement of {@link MonitorModelListener}.
 */
public interface EnhancedMonitorModelListener extends MonitorModelListener {
	/**
	 * Get if the specified device is loading
	 *
	 * @param serial Device id
	 * @return true if the device is loading
	 */
	boolean isDeviceLoading(DeviceSerial serial);

	/**
	 * Notify the listeners that the device hierarchy has been refreshed.
	 *
	 * @param routerModel the RouterMonitorModel that was refreshed
	 */
	void deviceRefreshed(RouterMonitorModel routerModel);
}
