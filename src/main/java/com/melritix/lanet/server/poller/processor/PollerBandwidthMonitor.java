/*
 * Lets PollerBandwidthListener implementations register for bandwidth events and unregister again.
 */
package com.melritix.lanet.server.poller.processor;

public interface PollerBandwidthMonitor {
	void addPollerBandwidthListener(PollerBandwidthListener listener);

	void removePollerBandwidthListener(PollerBandwidthListener listener);
}
