/*
 * Callback given the identification type used and the result when discovery completes.
 */
package com.melritix.lanet.commons.core.discovery;

public interface DiscoveryCompletedListener {
	public void discoveryCompleted(DiscoveryManager.DeviceIdentificationType deviceIdentificationTypeUsed, DiscoveryManagerResult result);
}
