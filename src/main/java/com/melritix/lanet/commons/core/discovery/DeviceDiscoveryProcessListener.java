package com.melritix.lanet.commons.core.discovery;

import java.util.UUID;

/**
 * Interfaces for listeners that want to be notified of discovery progress.
 * Implementers should be registered with ClientStreamReceiver.
 *
 */
public interface DeviceDiscoveryProcessListener {

	/**
	 * Called when discovery of one address starts. requestId ties each event to its originating
	 * request.
	 */
	public void deviceStartDiscoveryEvent(UUID requestId, DeviceStartDiscoveryEvent deviceStartDiscoveryEvent);

	public void deviceDiscoveredEvent(UUID requestId, DeviceDiscoveredEvent deviceDiscoveredEvent);
}
