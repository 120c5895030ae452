/*
 * Callback for each poller bandwidth event; BandwidthStoreInserter implements it to write events
 * to a flow store.
 */
package com.melritix.lanet.server.poller.processor;

public interface PollerBandwidthListener {
	void pollerBandwidthEvent(PollerBandwidthEvent event);
}
