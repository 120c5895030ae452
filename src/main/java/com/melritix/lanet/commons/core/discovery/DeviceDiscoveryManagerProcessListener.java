package com.melritix.lanet.commons.core.discovery;

import java.util.UUID;

/**
 * Progress callbacks for device validation. The end event reuses the start event type, which
 * carries the device address.
 */
public interface DeviceDiscoveryManagerProcessListener {

	public void deviceStartEvent(UUID requestId, DeviceStartDiscoveryEvent deviceStartDiscoveryEvent);


	/**
	 * Called at the end of processing of a Device
	 */
	public void deviceEndEvent(UUID requestId, DeviceStartDiscoveryEvent deviceStartDiscoveryEvent);
}
