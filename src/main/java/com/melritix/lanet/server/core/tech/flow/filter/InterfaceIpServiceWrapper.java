package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;

/**
 * Wraps an IP service that returns information about interfaces, but only
 * bothers to return back the fields that we need and nothing else.
 * 
 * Code in this package should use this in place of using the full device
 * services layer.
 * 
 */
public final class InterfaceIpServiceWrapper {

	private final HierarchyMonitorModel hierarchyMonitorModel;

	/**
	 * Constructor
	 * 
	 */
	public InterfaceIpServiceWrapper(HierarchyMonitorModel hierarchyMonitorModel) {

		// Null is accepted here; getInterface then answers null for every query instead of
		// failing.
		this.hierarchyMonitorModel = hierarchyMonitorModel;

	}

	/**
	 * Gets information about the provided device/interface pair
	 * 
	 * Returns null if no hierarchy monitor model is available
	 * 
	 * @param deviceId
	 *            a non-null serial device id
	 * @param interfaceName
	 *            a non-null iterface name
	 * @return the interface information from the hierarchy monitor model, or
	 *         null if there's no hierarchy monitor model
	 */
	public InterfaceMonitorModel getInterface(DeviceSerial deviceId, String interfaceName) {

		// Without a model, no lookup is attempted and callers must handle a null interface.
		if (this.hierarchyMonitorModel != null) {
			return this.hierarchyMonitorModel.getInterface(deviceId, interfaceName);
		} else {
			return null;
		}
	}

}
